/*
 * Runs one HTTP exchange for a TimedFetcher, reading its URL, headers, method code and body
 * through TimedFetcher's static accessors and storing the trimmed reply with
 * TimedFetcher.setResult. The method and body are applied only when the header table is non-empty.
 * Temporary redirects that carry a location are followed before the body is read. On an
 * IOException no result is stored, and the stream and connection are closed in either case.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 連線到伺服器並取得回應結果。
 */
final class HttpTask implements Runnable {

	/**
	 * 請求
	 */
	private final TimedFetcher request;

	/**
	 * 建立新的實例並設置值
	 *
	 * @param request	請求
	 */
	HttpTask(TimedFetcher request) {
		this.request = request;
	}

	/**
	 * 執行連線工作
	 */
	public final void run() {
		StringBuffer rsp = new StringBuffer();
		HttpConnection con = null;
		InputStream is = null;
		try {
			con = (HttpConnection) Connector.open(TimedFetcher.getUrl(request));
			if (TimedFetcher.getHeaders(request) != null && TimedFetcher.getHeaders(request).size() > 0) {
				for (Enumeration e = TimedFetcher.getHeaders(request).keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					con.setRequestProperty(key, (String)TimedFetcher.getHeaders(request).get(key));
				}
				// The method code is a numeric string: 1 selects POST, 2 GET and 3 HEAD; any other
				// number leaves the connection's default method, and a non-numeric string throws
				// NumberFormatException, which is not caught here.
				switch (Integer.parseInt(TimedFetcher.getMethod(request))) {
				case 1:
					con.setRequestMethod("POST");
					break;
				case 2:
					con.setRequestMethod("GET");
					break;
				case 3:
					con.setRequestMethod("HEAD");
					break;
				}
				// write the request body
				OutputStream out = con.openOutputStream();
				// The body is turned into bytes with the platform's default encoding.
				out.write(TimedFetcher.getBody(request).getBytes());
				out.flush();
				out.close();
			}
			// follow redirects; one that names no location is read as the answer
			while (con.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && con.getHeaderField("location") != null) {
				HttpConnection moved = (HttpConnection) Connector.open(con.getHeaderField("location"));
				con.close();
				con = moved;
			}
			if ((is = con.openInputStream()) != null) {
				int chr;
				// Each byte read is cast straight to a char, so the response holds one char per
				// byte, each in the range 0 to 255.
				while (((chr = is.read()) != -1) && (is.available() >= 0)) {
					rsp.append((char) chr);
				}
				// return value
				String str = rsp.toString();
				TimedFetcher.setResult(request, str.trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//Cleanup
			try {
				if (is != null)
					is.close();
				if (con != null)
					con.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
