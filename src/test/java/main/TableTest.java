/*
 * Plays one hand of mahjong by pressing fire and checks each stage: the entry fee, the roll and
 * dealer, the deal and flower replacement, the settlement, and the next dealer. Phases are read by
 * reflection from the table canvas. playUntil drives play until a phase and fails on the error
 * screen or after three minutes.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import unnamed.MahjongCanvas;
import unnamed.PlayerHand;
import unnamed.SaveManager;
import unnamed.StageSequence;
import unnamed.TileWall;

/**
 * A hand of mahjong from the table's start: fee, roll, deal, play, settlement, the next hand.
 */
public class TableTest {

	static Object table;

	static int phase() throws Exception {
		return Phone.getInt(table, "phase");
	}

	static boolean waitForPhase(final int phase) throws Exception {
		return Phone.waitForField(table, "phase", new Integer(phase));
	}

	/**
	 * Presses fire, as a player taking every claim and discarding the drawn tile, until the phase.
	 */
	static void playUntil(int phase) throws Exception {
		long end = System.currentTimeMillis() + 180000;
		while (phase() != phase) {
			assertEquals("no error screen", 4, GameScreen.state);
			assertTrue("phase " + phase + " in time", System.currentTimeMillis() < end);
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void rollDealPlaySettleAndDealTheNextHand() throws Exception {
		Phone.toTable();
		table = Phone.canvas(MahjongCanvas.class);
		// Opponents with no pre-round skill, so that the hand opens with the dealer's roll.
		GameScreen.slots[1] = 2;
		GameScreen.slots[2] = 6;
		GameScreen.slots[3] = 2;
		Phone.press(Phone.FIRE);
		assertTrue(waitForPhase(2));
		// Starting money of 1000 less the fee leaves 900, and the save already holds it.
		assertEquals("the entry fee", 900, GameScreen.money);
		assertEquals(900, new SaveManager().load("money")[0]);
		int roll = ((StageSequence) Phone.get(table, "turnOrder")).currentIndex();
		assertTrue(roll >= 3 && roll <= 18);
		int dealer = Phone.getInt(table, "dealerSeat");
		// For example, a roll of 10 gives (10 - 1) % 4 = 1, so seat 1 deals.
		assertEquals("the dealer is counted from the roll", (roll - 1) % 4, dealer);
		// Points enough that no loss ends the game at this hand's score, so the next hand is dealt.
		((int[]) Phone.get(table, "playerScores"))[0] = 100000;

		assertTrue(waitForPhase(6));
		Object[] hands = (Object[]) Phone.get(table, "playerHands");
		for (int seat = 0; seat < 4; seat++) {
			assertEquals("16 tiles dealt", 16, ((PlayerHand) hands[seat]).count());
		}
		// Waits up to 20 seconds for phase 9, where turns begin after the deal.
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return phase() == 9;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 20000));
		PlayerHand dealt = (PlayerHand) hands[dealer];
		assertTrue("the dealer draws first", dealt.pendingTile() != -1 || dealt.holdingTile() != -1);
		for (int seat = 0; seat < 4; seat++) {
			for (int row = 0; row < 16; row++) {
				// Every tile left in the rows must be below 50 once flowers are replaced.
				assertTrue("flowers replaced", ((PlayerHand) hands[seat]).tileAt(row) < 50);
			}
		}

		playUntil(13);
		int winner = Phone.getInt(table, "winnerSeat");
		int wall = ((TileWall) Phone.get(table, "wallDeck")).getRemaining();
		// A winnerSeat of 4 means no winner, which is only allowed when the wall has run out.
		assertTrue("a win or an empty wall", winner != 4 || wall <= 0);
		if (winner != 4) {
			int[] deltas = (int[]) Phone.get(table, "scoreDeltas");
			// The deltas sum to zero: what the winner gains, the other seats lose.
			assertEquals("the score moves between seats", 0, deltas[0] + deltas[1] + deltas[2] + deltas[3]);
			assertTrue(deltas[winner] > 0);
			assertEquals(((int[]) Phone.get(table, "playerScores"))[0], GameScreen.money);
			assertEquals(GameScreen.money, new SaveManager().load("money")[0]);
		}
		playUntil(0);
		// A win by a non-dealer passes the deal to the next seat and makes it round 2. A dealer
		// win or an empty wall keeps the dealer, with a streak of 1.
		if (winner != dealer && winner != 4) {
			assertEquals((dealer + 1) % 4, Phone.getInt(table, "dealerSeat"));
			assertEquals(2, Phone.getInt(table, "roundNumber"));
		} else {
			assertEquals(dealer, Phone.getInt(table, "dealerSeat"));
			assertEquals(1, Phone.getInt(table, "dealerStreak"));
		}
		Phone.press(Phone.FIRE);
		assertTrue(waitForPhase(3));
		roll = ((StageSequence) Phone.get(table, "turnOrder")).currentIndex();
		assertTrue("a new roll opens the deal", roll >= 3 && roll <= 18);
		assertTrue(waitForPhase(5));

		// A fresh StageSequence rolled 40 times must stay within 3 to 18 and give more than three
		// distinct values.
		Hashtable seen = new Hashtable();
		StageSequence dice = new StageSequence(Phone.screen);
		for (int i = 0; i < 40; i++) {
			dice.next();
			seen.put(new Integer(dice.currentIndex()), "");
			assertTrue(dice.currentIndex() >= 3 && dice.currentIndex() <= 18);
		}
		assertTrue("the dealer changes from game to game", seen.size() > 3);
	}
}
