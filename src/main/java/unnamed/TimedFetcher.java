package unnamed;

import java.util.Hashtable;

public final class TimedFetcher {

	private long timeoutMs = 0;
	private Hashtable responseCache;
	private String url;
	private String result;
	private String cookie;
	private String charset;

	public TimedFetcher() {
		responseCache = null;
		url = null;
		result = null;
		cookie = null;
		charset = null;
		timeoutMs = 30000L;
		System.gc();
	}

	public TimedFetcher(long timeoutMs) {
		responseCache = null;
		url = null;
		result = null;
		cookie = null;
		charset = null;
		this.timeoutMs = timeoutMs;
		System.gc();
	}

	/**
	 * Returns "" for a null or empty url. Otherwise it returns the value the worker thread stored
	 * through setResult, or null on timeout or error.
	 */
	public final String fetch(final String urlArg, final String p1,
			final Hashtable p2, final String p3) {
		if (urlArg == null || urlArg.equals("")) {
			return "";
		} else {
			url = urlArg;
			responseCache = p2;
			cookie = p1;
			charset = p3;
			result = null;
			try {
				final Thread th = new Thread(new HttpTask(this));
				th.start();
				long elapsed = 0L;
				// Polls every 500 ms, so the wait rounds up to a multiple of 500. The default of
				// 30000 means up to 60 polls.
				while (elapsed < timeoutMs && th.isAlive()) {
					Thread.sleep(500L);
					elapsed += 500L;
				}
				if (th.isAlive()) {
					th.interrupt();
					result = null;
				}
				return result;
			} catch (final Exception e) {
				e.printStackTrace();
				return (result = null);
			}
		}
	}

	static String getUrl(final TimedFetcher instance) {
		return instance.url;
	}

	static Hashtable getResponseCache(final TimedFetcher instance) {
		return instance.responseCache;
	}

	static String getCharset(final TimedFetcher instance) {
		return instance.charset;
	}

	static String getCookie(final TimedFetcher instance) {
		return instance.cookie;
	}

	static String setResult(final TimedFetcher instance, final String value) {
		instance.result = value;
		return value;
	}
	
}
