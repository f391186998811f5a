/*
 * Drives the game through Phone key presses against a Stand HTTP server on loopback, set as the
 * HTTP proxy so the phone's billing requests reach it. Each test swaps in a new Stand for a given
 * operator id, opens the billing screen, checks the requested paths in order, then buys or leaves
 * and checks GameScreen.moneyBonus and the saved money. The static stand, the phone and the money
 * carry over between steps and tests, and start must first leave the phone on the shop's bonus
 * entry.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

import billing.BillingStandIn;
import unnamed.SaveManager;
import unnamed.TimedFetcher;

/**
 * Buying bonus points from the shop, against the billing stand-in on loopback.
 */
public class BillingTest {

	/**
	 * Used both as the server port and as the proxy port.
	 */
	static final int PORT = 18099;

	static Stand stand;

	/**
	 * The stand-in, recording what the phone asks; paid is set by these tests alone.
	 */
	static class Stand extends BillingStandIn {
		/**
		 * Request paths in arrival order: 0 is the carrier lookup, 1 the user-id page.
		 */
		final Vector asked = new Vector();
		boolean paid;
		/**
		 * Applies to one request only; handle clears it after answering.
		 */
		boolean movedNowhere;
		/**
		 * Header and first body line of the latest request.
		 */
		String uid, query;

		Stand(String operatorId) throws IOException {
			super(PORT, operatorId);
		}

		/**
		 * When paid, the reply holds the marker MiniGame treats as a completed purchase.
		 */
		protected String payment() {
			return paid ? "<paid>1</paid>" : super.payment();
		}

		public void handle(HttpExchange exchange) throws IOException {
			// Recorded before answering, so the redirect request is counted too.
			asked.addElement(exchange.getRequestURI().getPath());
			uid = exchange.getRequestHeaders().getFirst("X-Uid");
			query = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
			if (movedNowhere) {
				// A redirect that names no new address, with the operator in its body.
				byte[] body = "<TelecomOperator_id>5</TelecomOperator_id>".getBytes();
				// 302 with no Location header.
				exchange.sendResponseHeaders(302, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
				movedNowhere = false;
			} else {
				super.handle(exchange);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Routes every http URL, including the example host used below, to the stand.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		stand = new Stand("1");
		Phone.toMenu();
		// The shop, then its bonus entry.
		Phone.pressAll(new int[] { Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.DOWN });
	}

	static void carrier(String operatorId) throws Exception {
		// A fresh Stand on the same port starts with an empty asked list and paid and movedNowhere
		// false.
		stand.stop();
		stand = new Stand(operatorId);
	}

	/**
	 * Opens the billing screen and waits until it has asked for the user id.
	 */
	static void open(final String userIdPage) throws Exception {
		Phone.press(Phone.FIRE);
		// Waits up to 10 s for the second request; the failure message names the expected page.
		assertTrue(userIdPage, Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return stand.asked.size() > 1 && ((String) stand.asked.elementAt(1)).endsWith(userIdPage);
			}
		}, 10000));
		assertTrue(((String) stand.asked.elementAt(0)).endsWith("getTelecom.jsp"));
		// The fetcher looks for the reply every 500 ms.
		Thread.sleep(1200);
	}

	static void buy(int down, final String lastPage) throws Exception {
		// DOWN presses from the top row; 0 buys the first item.
		for (int i = 0; i < down; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Waits until the latest request is the carrier's last purchase page.
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ((String) stand.asked.lastElement()).endsWith(lastPage);
			}
		}, 10000));
		Thread.sleep(1200);
		// A key closes the outcome.
		Phone.press(Phone.FIRE);
	}

	@Test
	public void unpaidPaidAndLeaving() throws Exception {
		carrier("5");
		open("getTwmUid.jsp");
		buy(1, "index.jsp");
		// Unpaid, the bonus stays 50 and the save holds {1000, 50}.
		assertEquals("unpaid", 50, GameScreen.moneyBonus);
		assertArrayEquals(new int[] { 1000, 50 }, new SaveManager().load("money"));

		carrier("5");
		stand.paid = true;
		open("getTwmUid.jsp");
		buy(0, "index.jsp");
		// A paid first item adds 100: 50 becomes 150, saved as {1000, 150}.
		assertEquals(150, GameScreen.moneyBonus);
		assertArrayEquals(new int[] { 1000, 150 }, new SaveManager().load("money"));

		carrier("5");
		open("getTwmUid.jsp");
		// Leaving at the list asks nothing past the two opening requests and keeps the bonus.
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(300);
		assertEquals(150, GameScreen.moneyBonus);
		assertEquals(2, stand.asked.size());
	}

	@Test
	public void aRedirectWithNoAddressIsReadAsTheAnswer() throws Exception {
		carrier("1");
		stand.movedNowhere = true;
		// The stand is for operator 1, whose user-id page is AuthCS, yet getTwmUid.jsp is reached
		// because the redirect body's id 5 was read.
		open("getTwmUid.jsp");
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(300);
	}

	@Test
	public void aRequestSendsItsHeadersAndBody() throws Exception {
		carrier("5");
		Hashtable headers = new Hashtable();
		headers.put("X-Uid", "0935000005");
		assertEquals("<TwmUid>0935000005</TwmUid>",
				new TimedFetcher().fetch("http://ingame.shop.example/xhtml/getTwmUid.jsp", "item=1", headers, "1"));
		assertEquals("0935000005", stand.uid);
		assertEquals("item=1", stand.query);
	}

	@Test
	public void eachCarrierIsFoundFromItsOperatorId() throws Exception {
		// Each row is operator id, user-id page, last purchase page.
		String[][] carriers = { { "1", "AuthCS", "index.jsp" }, { "2", "getFetUid.jsp", "index.jsp" },
				{ "12", "getViboUid.jsp", "download_return.jsp" } };
		for (int i = 0; i < carriers.length; i++) {
			carrier(carriers[i][0]);
			open(carriers[i][1]);
			buy(0, carriers[i][2]);
		}
		// Operator 99 matches no carrier, so only the carrier lookup should be requested.
		carrier("99");
		Phone.press(Phone.FIRE);
		assertTrue("no carrier: nothing more is asked", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return stand.asked.size() == 1;
			}
		}, 10000));
		Thread.sleep(1000);
		// FIRE closes the error message; no further request follows.
		Phone.press(Phone.FIRE);
		assertEquals(1, stand.asked.size());
	}
}
