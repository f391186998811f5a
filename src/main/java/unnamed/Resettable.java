package unnamed;

public interface Resettable {
    int getCount();
    void reset();
}
