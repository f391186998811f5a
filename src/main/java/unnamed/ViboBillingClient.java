/*
 * Talks to remote billing pages over HTTP and pulls values out of the replies by plain substring
 * search on tag names. Each method builds its own TimedFetcher, using timeoutMs when it is
 * non-zero and the fetcher's default otherwise, so calls share no state beyond that value. Every
 * reply is turned back into bytes as ISO-8859-1 and decoded as UTF-8, which assumes each char of
 * the fetched string carries one raw byte. An UnsupportedEncodingException is printed and the
 * value set so far is returned.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class ViboBillingClient
implements CarrierOperator {

	private long timeoutMs ;

	public ViboBillingClient() {
		this.timeoutMs = 0;
		System.gc();
	}


	public ViboBillingClient(long timeoutMs) {
		this.timeoutMs = timeoutMs;
		System.gc();
	}


	public final String[] getOperatorNames() {
		String result = null;
		String[] returns = null;
		TimedFetcher fetcher = null;
		try {
			if (timeoutMs != 0) {
				fetcher = new TimedFetcher(timeoutMs);
			}
			else {
				fetcher = new TimedFetcher();
			}

			result = new String(
					fetcher.fetch(
					"http://ingame.billing.example/xhtml/getViboUid.jsp", 
					null, 
					null, 
					null ).getBytes("ISO-8859-1"), "utf-8");


			// An empty reply, or one without the uid tag, gives null. Otherwise the pair is the
			// fixed code 12 and the text between the tags, where +9 skips the nine-character
			// opening tag.
			if (!result.equals("")) {
				returns = new String[] { "", ""};
				if (result.indexOf("<ViboUid>") >= 0) {
					returns[0] = "12";
					returns[1] = result.substring(result.indexOf( "<ViboUid>" ) + 9, result.indexOf( "</ViboUid>" ) );
				}
				else {
					returns = null;
				}
			}
			else {
				returns = null;
			}
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

		return returns;
	}



	public final String queryWithParams(String gameItemId, String operatorId, String uid) {
		String returnString = null;
		TimedFetcher fetcher = null;
		try {
			if (timeoutMs !=0) {
				fetcher = new TimedFetcher(timeoutMs);
			} 
			else {
				fetcher = new TimedFetcher();
			}
			// Parameters are joined into the query as given; is_sms_billing=0 marks the non-SMS
			// path, against 1 in query.
			String url = "http://ingame.billing.example/xhtml/index.jsp?uid="+uid+"&game_item_id="+gameItemId+"&op_id="+operatorId+"&is_sms_billing=0"+"&ua="+DeviceInfo.getUserAgent();
			String vcInfoString = new String (fetcher.fetch(url, null, null, null).getBytes("ISO-8859-1"), "utf-8");
			returnString = vcInfoString;

			// When the reply has an objectURI, the content id is the text after ?contid= in it. If
			// an installNotifyURI is also present, the text after its first on= becomes the
			// transaction id for a second request, whose reply replaces the first. Otherwise the
			// first reply is returned as it is.
			if (vcInfoString.indexOf("<objectURI>") >= 0) {
				String objectURI =vcInfoString.substring(vcInfoString.indexOf( "<objectURI>" ) + 11, vcInfoString.indexOf( "</objectURI>" ) );
				String mainId = objectURI.substring(objectURI.indexOf("?contid=")+8,objectURI.length());

				if (vcInfoString.indexOf("<installNotifyURI>") >= 0) {
					String installNotifyURI = vcInfoString.substring(vcInfoString.indexOf("<installNotifyURI>") + 18, vcInfoString.indexOf("</installNotifyURI>"));
					String sureId = installNotifyURI.substring(installNotifyURI.indexOf("on=")+3,installNotifyURI.length());

					url = "http://download.billing.example/d/ingame/xhtml/download_return.jsp?acode=672&txid="+sureId+"&contid="+mainId;
					vcInfoString = new String (fetcher.fetch(url, null, null, null).getBytes("ISO-8859-1"), "utf-8");
					returnString = vcInfoString;
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnString;
	}

	public final String getName() {
		String result = null;
		String operatorRawId = null;
		String operatorId = null;
		TimedFetcher fetcher = null;

		try {
			if (timeoutMs != 0) {
				fetcher = new TimedFetcher(timeoutMs);
			}
			else {
				fetcher = new TimedFetcher();
			}

			result = new String(
					fetcher.fetch(
							"http://ingame.billing.example/xhtml/ccnet_get_billing_info.jsp?", 
							null, 
							null, 
							null).getBytes("ISO-8859-1"), "utf-8");
			operatorRawId = result; 
			operatorId = "55123";
			// Keeps the text after the first @; with no @, indexOf gives -1, so the whole reply is
			// kept. The raw reply is stored through BillingRecord under the fixed id before
			// returning.
			result = result.substring(result.indexOf("@") + 1, result.length());

			new BillingRecord().record(operatorId, operatorRawId, true);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	public final String query(String recordId, String gameItemId) {
		String result = null;
		TimedFetcher fetcher = null;
		try {
			if (timeoutMs != 0) {
				fetcher = new TimedFetcher(timeoutMs);
			} 
			else {
				fetcher = new TimedFetcher();
			}
			// The record id and item id are appended unencoded, along with the user agent; the
			// decoded reply is returned unparsed.
			String url = new StringBuffer("http://ingame.billing.example/xhtml/index.jsp?&is_sms_billing=1&sms_trans_id=").append(recordId).append("&game_item_id=").append(gameItemId).append("&ua=").append(DeviceInfo.getUserAgent()).toString();
			result = new String(
					fetcher.fetch(
							url, 
							null,
							null, 
							null ).getBytes("ISO-8859-1"), "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

}
