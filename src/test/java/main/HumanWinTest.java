package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActionMenu;
import unnamed.AvatarSprite;
import unnamed.MahjongCanvas;
import unnamed.PlayerHand;

/**
 * The human's wins, each played to its score screen with its animation: first on a discard, then
 * by drawing the tile. The wall and hands are laid out for it while an AI seat discards.
 */
public class HumanWinTest {

	static Object table;

	static final int[] WINDS = { 40, 40, 40, 41, 41, 41, 42, 42, 42, 43, 43, 43, 44, 44, 44, 46 };
	static final int[] LONE = { 40, 40, 40, 41, 41, 41, 42, 42, 42, 43, 43, 43, 44, 44, 45, 45 };

	static PlayerHand hand(int seat) throws Exception {
		return (PlayerHand) ((Object[]) Phone.get(table, "playerHands"))[seat];
	}

	static void layRows(int seat, int[] tiles) throws Exception {
		int[] rows = (int[]) Phone.get(hand(seat), "rows");
		System.arraycopy(tiles, 0, rows, 0, 16);
	}

	/**
	 * Waits until seat is giving away a tile below 40 other than avoid, one the human's laid out
	 * hand cannot claim and no seat has claimed (the claim search is over with nothing logged), then
	 * makes the human wait on 46 (the only tile left in the wall) and the AI seats hold honours that
	 * neither claim a tile below 40 nor keep a 46. The wall is laid first, so the next draw is a 46.
	 */
	static void layOut(int seat, int avoid) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!(Phone.getInt(table, "phase") == 9 && Phone.getInt(table, "currentSeat") == seat
				&& hand(seat).holdingTile() != -1 && hand(seat).holdingTile() < 40 && hand(seat).holdingTile() != avoid
				&& Phone.getInt(table, "searchStage") == 6 && ((int[]) Phone.get(table, "actionLog"))[0] == 0)) {
			assertTrue(System.currentTimeMillis() < end);
			// The human is asked on its own turn, and for claims on a discard.
			if (Phone.getInt(table, "currentSeat") == 0 || Phone.getInt(table, "phase") != 9
					|| ((ActionMenu) Phone.get(table, "actionMenu")).isFirstEnabled()) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(5);
		}
		Object wall = Phone.get(table, "wallDeck");
		int[][] slots = (int[][]) Phone.get(wall, "slots");
		for (int i = Phone.getInt(wall, "cursor"); i < slots.length; i++) {
			slots[i][1] = 46;
		}
		layRows(0, WINDS);
		AvatarSprite[] seats = (AvatarSprite[]) Phone.get(table, "playerStates");
		for (int skill = 0; skill < 5; skill++) {
			seats[0].activeFlags[skill] = false;
		}
		for (int other = 1; other < 4; other++) {
			layRows(other, LONE);
			// No more AI skills on the human until the win.
			seats[other].dirty = true;
		}
	}

	static void winAndSettle(int loser) throws Exception {
		boolean animated = false;
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt(table, "phase") != 13) {
			assertEquals("no error screen", 4, GameScreen.state);
			assertTrue(System.currentTimeMillis() < end);
			if (Phone.getInt(table, "phase") == 11) {
				animated |= ((AvatarSprite[]) Phone.get(table, "playerStates"))[0].animation != null;
				Thread.sleep(20);
			} else {
				Phone.press(Phone.FIRE);
			}
		}
		assertEquals(0, Phone.getInt(table, "winnerSeat"));
		assertEquals(loser, Phone.getInt(table, "loserSeat"));
		assertTrue("the human's win animation played", animated);
		assertTrue("big four winds", ((boolean[]) Phone.get(table, "scoreFlags"))[2]);
		assertTrue(((int[]) Phone.get(table, "scoreDeltas"))[0] > 0);
	}

	@Test
	public void humanWinsOnADiscardThenBySelfDraw() throws Exception {
		Phone.toTable();
		table = Phone.canvas(MahjongCanvas.class);
		Phone.press(Phone.FIRE);
		layOut(1, -1);
		winAndSettle(2);
		while (Phone.getInt(table, "phase") != 0) {
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.FIRE);
		layOut(3, -1);
		winAndSettle(4);
	}
}
