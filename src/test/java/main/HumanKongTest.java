package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActionMenu;
import unnamed.MahjongCanvas;
import unnamed.PlayerHand;

/**
 * The human's kongs through the action menu: concealed with the drawn tile, added to an exposed
 * pong, then exposed on a discard; the first two draw a replacement.
 */
public class HumanKongTest {

	static final int[] CONCEALED = { 30, 30, 30, 40, 40, 41, 41, 42, 42, 43, 43, 44, 44, 45, 45, 46 };
	static final int[] EXPOSED = { 302, 302, 302, 40, 40, 41, 41, 42, 42, 43, 43, 44, 44, 45, 45, 46 };

	/**
	 * Lays out the human's rows while seat 3 discards, with 30 to draw next and 38 after it.
	 */
	static void kong(int[] rows, int kind) throws Exception {
		HumanWinTest.layOut(3, 30);
		HumanWinTest.layRows(0, rows);
		Object wall = Phone.get(HumanWinTest.table, "wallDeck");
		int[][] slots = (int[][]) Phone.get(wall, "slots");
		int cursor = Phone.getInt(wall, "cursor");
		slots[cursor][1] = 30;
		for (int i = cursor + 1; i < slots.length; i++) {
			slots[i][1] = 38;
		}
		final PlayerHand hand = HumanWinTest.hand(0);
		long end = System.currentTimeMillis() + 20000;
		while (hand.pendingTile() != 38) {
			assertTrue(System.currentTimeMillis() < end);
			assertEquals(4, GameScreen.state);
			Phone.press(Phone.FIRE);
		}
		assertEquals(300 + kind, hand.tileAt(0));
		assertEquals(300 + kind, hand.tileAt(2));
		assertEquals(13, hand.count());
		assertEquals("no fourth 30 left in the hand", -1, hand.slotOf(30));
	}

	@Test
	public void concealedAddedAndExposedKongs() throws Exception {
		Phone.toTable();
		HumanWinTest.table = Phone.canvas(MahjongCanvas.class);
		Phone.press(Phone.FIRE);
		kong(CONCEALED, 4);
		kong(EXPOSED, 3);

		// Seat 3 draws a 30 it has no use for while the human holds three: the kong is offered.
		HumanWinTest.layOut(2, -1);
		HumanWinTest.layRows(0, CONCEALED);
		Object wall = Phone.get(HumanWinTest.table, "wallDeck");
		int[][] slots = (int[][]) Phone.get(wall, "slots");
		slots[Phone.getInt(wall, "cursor")][1] = 30;
		PlayerHand hand = HumanWinTest.hand(0);
		long end = System.currentTimeMillis() + 20000;
		while (hand.tileAt(0) < 300) {
			assertTrue(System.currentTimeMillis() < end);
			if (((ActionMenu) Phone.get(HumanWinTest.table, "actionMenu")).isFirstEnabled()) {
				Phone.press(Phone.FIRE);
			}
			Thread.sleep(5);
		}
		assertEquals("an exposed kong, not a pong", 303, hand.tileAt(0));
	}
}
