/*
 * Declares what a carrier client offers: two query forms, its name and its operator names.
 */
package unnamed;

public interface CarrierOperator {

	public abstract String query(String command, String content);

	public abstract String queryWithParams(String command, String content,
			String extra);

	public abstract String getName();

	public abstract String[] getOperatorNames();
}
