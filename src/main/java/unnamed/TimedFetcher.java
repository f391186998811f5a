/*
 * Runs an HTTP request on a worker thread and waits at most a timeout for it. fetch stores the
 * url, body, headers and method in fields, starts an HttpTask given this instance, and polls until
 * it finishes. The static accessors give package code those fields and a way to set the result
 * that fetch returns. Each call overwrites all of these fields.
 */
package unnamed;

import java.util.Hashtable;

public final class TimedFetcher {

	private long timeoutMs = 0;
	private Hashtable headers;
	private String url;
	private String result;
	private String body;
	private String method;

	public TimedFetcher() {
		headers = null;
		url = null;
		result = null;
		body = null;
		method = null;
		// The default wait is 30 seconds.
		timeoutMs = 30000L;
		System.gc();
	}

	public TimedFetcher(long timeoutMs) {
		headers = null;
		url = null;
		result = null;
		body = null;
		method = null;
		this.timeoutMs = timeoutMs;
		System.gc();
	}

	public final String fetch(final String urlArg, final String body,
			final Hashtable headers, final String method) {
		if (urlArg == null || urlArg.equals("")) {
			return "";
		} else {
			url = urlArg;
			this.headers = headers;
			this.body = body;
			this.method = method;
			// Cleared before the thread starts, so a reply left from an earlier call is never
			// returned.
			result = null;
			try {
				final Thread th = new Thread(new HttpTask(this));
				th.start();
				long elapsed = 0L;
				// Polls in 500 ms steps, so the wait rounds up: a 1200 ms timeout waits up to 1500
				// ms.
				while (elapsed < timeoutMs && th.isAlive()) {
					Thread.sleep(500L);
					elapsed += 500L;
				}
				// A task still running at the limit is interrupted, and the call returns null.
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

	static Hashtable getHeaders(final TimedFetcher instance) {
		return instance.headers;
	}

	static String getMethod(final TimedFetcher instance) {
		return instance.method;
	}

	static String getBody(final TimedFetcher instance) {
		return instance.body;
	}

	static String setResult(final TimedFetcher instance, final String value) {
		instance.result = value;
		return value;
	}
	
}
