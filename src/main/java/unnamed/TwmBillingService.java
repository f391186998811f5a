/*
 * Gives operator code "5" its uid lookup, item requests and billing-info retrieval over HTTP,
 * implementing CarrierOperator. Each public method makes a fresh TimedFetcher for a single URL and
 * re-decodes the reply: the returned chars become ISO-8859-1 bytes, which are then read as UTF-8.
 * timeoutMs is the only field, so the methods need no call order.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class TwmBillingService implements CarrierOperator {
	/**
	 * A value of 0 selects the no-argument TimedFetcher constructor in every method.
	 */
	private long timeoutMs = 0;
	
	public TwmBillingService() {
		System.gc();	// 清理記憶體空間
	}
	
	public TwmBillingService(long timeoutMs) {
		this.timeoutMs = timeoutMs;
		System.gc();	// 清理記憶體空間
	}
        
        // 回傳 {電信代碼, uid}，取不到時回傳 null
        public final String[] getOperatorNames()
        {
            // The only value in the result pair that is not taken from the server reply.
            String operator = "5";
            TimedFetcher tf = null;
            String result = null;
            try
            {
                if (this.timeoutMs != 0) {tf = new TimedFetcher(timeoutMs);}
                else							 {tf = new TimedFetcher();}
                // Exceptions other than UnsupportedEncodingException, including any from fetch or
                // the parsing below, are not caught and propagate.
                result = new String(tf.fetch("http://ingame.shop.example/xhtml/getTwmUid.jsp", null,null,null).getBytes("ISO-8859-1"), "utf-8");

    			// An empty reply returns null from the last line. A reply lacking "<TwmUid>" also
    			// returns null, so callers see null whenever no uid was read.
    			if(!result.equals("")) {
                    String[] arr = {"", ""};
                    if (result.indexOf("<TwmUid>") >= 0)
                    {
                        arr[0] = operator;
                        // 8 is the length of "<TwmUid>", so "x<TwmUid>42</TwmUid>" has the tag at
                        // 1, the uid spans 9 to 11, and the result is "42".
                        arr[1] = result.substring(result.indexOf("<TwmUid>") + 8, result.indexOf("</TwmUid>"));
                    } else
                    {
                        arr = null;
                    }
                    return arr;
                }
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        	}
    		return  null;
        }
        
    public final String queryWithParams(String channel, String pay, String index)
    {
          TimedFetcher tf = null;
            // Arguments are placed by position: index goes to uid, channel to game_item_id and pay
            // to op_id. is_sms_billing=0 distinguishes this request from query. Nothing is
            // URL-encoded.
            String URL = "http://ingame.shop.example/xhtml/index.jsp?uid=" + index + "&game_item_id=" + channel + "&op_id=" + pay + "&is_sms_billing=0" + "&ua=" + DeviceInfo.getUserAgent();
            String result = null;
            try
            {
          if (this.timeoutMs != 0) {tf = new TimedFetcher(timeoutMs);}
                else							 {tf = new TimedFetcher();}

                result = new String(tf.fetch(URL, null,null,null).getBytes("ISO-8859-1"), "utf-8");
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
          
            // The reply is returned as decoded, without parsing, or null when decoding threw.
            return result;
    }

    // 取得計費資訊並記錄，回傳 "@" 之後的內容
    public final String getName()
    {
        TimedFetcher tf = null;
        String result = null;
        String key = null;
        String result1 = null;
        try
        {
            if (this.timeoutMs != 0) {tf = new TimedFetcher(timeoutMs);}
            else       {tf = new TimedFetcher();}
            result1 = new String(tf.fetch("http://ingame.shop.example/xhtml/ccnet_get_billing_info.jsp?",null, null, null).getBytes("ISO-8859-1"), "utf-8");
            key = "55123";
            // The part after the first "@" is returned, so "7@DONE" yields "DONE". If there is no
            // "@", -1 + 1 = 0 and the entire reply comes back.
            result = result1.substring(result1.indexOf("@") + 1, result1.length());

            // The untrimmed reply is what gets recorded, under the constant key "55123".
            new BillingRecord().record(key, result1, true);

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return result;
    }

        public final String query(String tradeId,String index)
        {
            TimedFetcher tf = null;
            // SMS form of the item request: is_sms_billing=1, with tradeId sent as sms_trans_id
            // and no uid, and index as game_item_id.
            String url = "http://ingame.shop.example/xhtml/index.jsp?&is_sms_billing=1&sms_trans_id=" + tradeId + "&game_item_id=" + index + "&ua=" + DeviceInfo.getUserAgent();
            String result = null;
            try
            { 
				if (this.timeoutMs != 0) {tf = new TimedFetcher(timeoutMs);}
				else							 {tf = new TimedFetcher();}
				
				result = new String(tf.fetch(url,null,null,null).getBytes("ISO-8859-1"), "utf-8");            	
            } catch (UnsupportedEncodingException e)
            {
            	
				e.printStackTrace();
			}
            return result;
		}  	
}
