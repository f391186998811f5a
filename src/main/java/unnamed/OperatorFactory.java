/*
 * Builds a carrier client by asking a remote endpoint which operator the device uses.
 * createOperator fetches the reply through TimedFetcher, cuts the numeric id out from between the
 * TelecomOperator_id tags, and maps it to one of four implementations. A non-zero timeoutMs is
 * passed to both the fetcher and the chosen client.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class OperatorFactory {

	private long timeoutMs = 0L;

	public OperatorFactory() {
		System.gc();
	}

	public final CarrierOperator createOperator() {
		CarrierOperator op = null;
		
		String responseText = null;
		try {
			final TimedFetcher fetcher = (timeoutMs != 0L) 
				? new TimedFetcher(timeoutMs)
				: new TimedFetcher();
			// The reply's characters are turned back into bytes as ISO-8859-1 and decoded again as
			// UTF-8.
			responseText = (new String(
				fetcher
					.fetch(
						"http://portal.vendor.example/ingame/xhtml/getTelecom.jsp",
						null, null, null).getBytes("ISO-8859-1"), "utf-8"));
			
			if (!responseText.equals("")) {
				responseText = responseText.substring(
					responseText.indexOf("<TelecomOperator_id>")
							+ "<TelecomOperator_id>".length(), responseText
							.indexOf("</TelecomOperator_id>"));
			} else {
				// An empty reply becomes -1, which matches no case, so null is returned.
				responseText = "-1";
			}
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Codes 1, 5, 2 and 12 each select one implementation; any other code leaves op null.
		if (timeoutMs != 0L) {
			switch (Integer.parseInt(responseText)) {
			case 1:
				op = new BillingService(timeoutMs);
				break;

			case 5:
				op = new TwmBillingService(timeoutMs);
				break;

			case 2:
				op = new FetBillingService(timeoutMs);
				break;

			case 12:
				op = new ViboBillingClient(timeoutMs);
				break;
			}
		} else {
			switch (Integer.parseInt(responseText)) {
			case 1:
				op = new BillingService();
				break;

			case 5:
				op = new TwmBillingService();
				break;

			case 2:
				op = new FetBillingService();
				break;

			case 12:
				op = new ViboBillingClient();
				break;
			}
		}
		return op;
	}
}
