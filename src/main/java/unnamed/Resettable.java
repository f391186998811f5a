/*
 * Declares two operations: reading an integer action value, and resetting.
 */
package unnamed;

public interface Resettable {
    int getAction();
    void reset();
}
