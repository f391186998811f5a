package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the real service: the carriers' and the game vendor's billing servers, on this
 * machine only. The phone's JVM sends the game's fixed billing URLs here as to an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It answers the carrier detection
 * (getTelecom.jsp) with the operator id it was started with (1, 2, 5 or 12), each carrier's user
 * id page, index.jsp, ccnet_get_billing_info.jsp and download_return.jsp.
 * <p>
 * It always answers unpaid: the game counts a purchase as paid only when the reply holds
 * "&lt;paid&gt;1&lt;/paid&gt;", and this stand-in replies "&lt;paid&gt;0&lt;/paid&gt;".
 * <p>
 * Run: java stubs/billing/BillingStandIn.java PORT OPERATOR_ID
 */
public class BillingStandIn implements HttpHandler {

	private final String operatorId;
	private final HttpServer server;

	public BillingStandIn(int port, String operatorId) throws IOException {
		this.operatorId = operatorId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The reply to a purchase.
	 */
	protected String payment() {
		return "<paid>0</paid>";
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		if (path.endsWith("getTelecom.jsp")) {
			reply = "<TelecomOperator_id>" + operatorId + "</TelecomOperator_id>";
		} else if (path.endsWith("AuthCS")) {
			reply = "<subno>0912000001</subno>";
		} else if (path.endsWith("getTwmUid.jsp")) {
			reply = "<TwmUid>0935000005</TwmUid>";
		} else if (path.endsWith("getFetUid.jsp")) {
			reply = "<FetUid>0955000002</FetUid>";
		} else if (path.endsWith("getViboUid.jsp")) {
			reply = "<ViboUid>0986000012</ViboUid>";
		} else if (path.endsWith("index.jsp") && operatorId.equals("12")) {
			// Vibo confirms a purchase through download_return.jsp.
			reply = "<objectURI>http://download.billing.example/d?contid=1</objectURI>"
					+ "<installNotifyURI>http://download.billing.example/n?on=1</installNotifyURI>";
		} else if (path.endsWith("index.jsp") || path.endsWith("download_return.jsp")) {
			reply = payment();
		} else if (path.endsWith("ccnet_get_billing_info.jsp")) {
			reply = "55123@" + payment();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes("utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new BillingStandIn(Integer.parseInt(args[0]), args[1]);
		System.out.println("billing stand-in on 127.0.0.1:" + args[0] + ", operator " + args[1]);
	}
}
