/*
 * Each query method builds a fresh TimedFetcher, using timeoutMs when it is nonzero and the
 * default constructor otherwise, then fetches a URL with null for the other three arguments. Every
 * response is re-decoded by taking its ISO-8859-1 bytes and reading them as UTF-8.
 * getOperatorNames pulls the subscriber number out of a tagged reply, queryWithParams and query
 * return the raw reply, and getName returns the text after "@" and passes the full reply to
 * BillingRecord. The only state the methods share is timeoutMs.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * 向計費伺服器查詢資料。
 */
public final class BillingService implements CarrierOperator {

	/**
	 * 連線逾時（毫秒），0 時用 TimedFetcher 的預設值
	 */
	private long timeoutMs = 0;

	/**
	 * 使用預設值構造一個實例
	 */
	public BillingService() {
		System.gc();
	}

	/**
	 * 使用指定的連線逾時（毫秒）構造一個實例
	 *
	 * @param timeoutMs		連線逾時（毫秒）
	 */
	public BillingService(long timeoutMs) {
		// A value of 0 here is the same as the no-argument constructor, since each method checks
		// timeoutMs != 0 before choosing a TimedFetcher constructor.
		this.timeoutMs = timeoutMs;
		System.gc();
	}

	/**
	 * 取得運營商代碼與用戶門號
	 *
	 * @return		{"1", 門號}，查詢失敗時為null
	 */
	public final String[] getOperatorNames() {
		TimedFetcher fetch = null;
		String[] retval = null;
		try {
			if (timeoutMs != 0)
				fetch = new TimedFetcher(timeoutMs);
			else
				fetch = new TimedFetcher();
			// Turning the string back into ISO-8859-1 bytes and decoding those as UTF-8 rebuilds
			// multibyte characters that were read as one char per byte.
			String result = new String(fetch.fetch("http://online.emome.net/membersvc/AuthCS?serviceId=SERVICE_ID&passwd=PASSWORD", null, null, null).getBytes("ISO-8859-1"), "utf-8");
			if (!result.equals(""))
			{
				retval = new String[] {"",""};
				
				// Only a reply holding "<subno>" yields a result; an empty reply or one without
				// the tag gives null.
				if (result.indexOf("<subno>") >= 0)
				{
					retval[0] = "1";
					// The number is the text between the opening and closing tags, cut to at most
					// 10 characters; for example "<subno>0912345678901</subno>" gives
					// "0912345678".
					retval[1] = result.substring(result.indexOf("<subno>") + "<subno>".length(), result.indexOf("</subno>"));
					if (retval[1].length() > 10)
						retval[1] = retval[1].substring(0, 10);
				}
				else
				{
					retval = null;
				}
			}
			else
				retval = null;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * 透過指定的參數查詢計費網頁
	 *
	 * @param itemIds		項目代碼
	 * @param operatorName		不同運營商名稱
	 * @param UID			使用ID
	 *
	 * @return		伺服器回應，編碼錯誤時為null
	 */
	public final String queryWithParams(String itemIds, String operatorName, String UID) {
		TimedFetcher fetch = null;
		String retval = null;
		try {
			if (timeoutMs != 0)
				fetch = new TimedFetcher(timeoutMs);
			else
				fetch = new TimedFetcher();
			retval = new String(fetch.fetch("http://ingame.publisher.example/xhtml/index.jsp?uid=" + UID + "&game_item_id=" + itemIds + "&op_id=" + operatorName + "&is_sms_billing=0" + "&ua=" + DeviceInfo.getUserAgent(), null, null, null).getBytes("ISO-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * 取得計費資訊並記錄下來
	 *
	 * @return		回應中"@"之後的部分，編碼錯誤時為null
	 */
	public final String getName() {
		TimedFetcher fetch = null;
		String retval = null;
		String query = null;
		String result = null;
		try {
			if (timeoutMs != 0)
				fetch = new TimedFetcher(timeoutMs);
			else
				fetch = new TimedFetcher();
			result = new String(fetch.fetch("http://ingame.publisher.example/xhtml/ccnet_get_billing_info.jsp?", null, null, null).getBytes("ISO-8859-1"), "utf-8");
			// If the reply has no "@", indexOf returns -1 and the substring starts at 0, so the
			// whole reply is returned; for "abc@xyz" the result is "xyz".
			query = result.substring(result.indexOf("@") + 1, result.length());
			retval = query;
			(new BillingRecord()).record("55123", result, true);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * 透過指定的帳單ID查詢計費網頁
	 *
	 * @param	id	帳單ID
	 * @param	itemIds	項目ID
	 *
	 * @return		伺服器回應，編碼錯誤時為null
	 */
	public final String query(String id, String itemIds) {
		TimedFetcher fetch = null;
		String retval = null;
		try {
			if (timeoutMs != 0)
				fetch = new TimedFetcher(timeoutMs);
			else
				fetch = new TimedFetcher();
			retval = new String(fetch.fetch("http://ingame.publisher.example/xhtml/index.jsp?&is_sms_billing=1" + "&auer_trans_id=" + id + "&game_item_id=" + itemIds + "&ua=" + DeviceInfo.getUserAgent(), null, null, null).getBytes("ISO-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return retval;
	}
}
