/*
 * Starts a game with hero 0 and plays to the human's own turn. It then works through the right
 * soft key menu (resume, volume, leave) and the left one (all hands, shop), checking after each
 * that the table is back in phase 9.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MahjongCanvas;

/**
 * The table's soft key menus: resume, volume, leave; use item, shop, all hands.
 */
public class InGameMenuTest {

	@Test
	public void softKeyMenusDuringPlay() throws Exception {
		Phone.toTable();
		Object table = Phone.canvas(MahjongCanvas.class);
		Phone.press(Phone.FIRE);
		Phone.toHumanTurn(table);

		// pressTo presses up to five times, because a press that falls between two frames is lost.
		Phone.pressTo(table, Phone.RIGHT_SOFT, 10);
		assertEquals(10, Phone.getInt(table, "phase"));
		Phone.press(Phone.FIRE);
		assertEquals("resume", 9, Phone.getInt(table, "phase"));

		Phone.pressTo(table, Phone.RIGHT_SOFT, 10);
		// As in MenuTest, down moves the volume step from 0 to 1.
		Phone.pressAll(new int[] { Phone.LEFT, Phone.FIRE, Phone.DOWN, Phone.FIRE });
		assertEquals("volume", 1, GameScreen.sound.volumeStep);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(9, Phone.getInt(table, "phase"));

		Phone.pressTo(table, Phone.LEFT_SOFT, 12);
		Phone.pressAll(new int[] { Phone.LEFT, Phone.LEFT, Phone.FIRE });
		assertEquals("all hands", 18, Phone.getInt(table, "phase"));
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.getInt(table, "phase"));

		Phone.pressTo(table, Phone.LEFT_SOFT, 12);
		Phone.pressAll(new int[] { Phone.LEFT, Phone.FIRE });
		assertFalse("the shop", GameScreen.icons[0].isVisible());
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameScreen.icons[0].isVisible());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(9, Phone.getInt(table, "phase"));

		Phone.pressTo(table, Phone.RIGHT_SOFT, 10);
		// Leaving takes two fires and ends at state 2, the main menu.
		Phone.pressAll(new int[] { Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE });
		assertTrue("leave", Phone.waitForState(2));
	}
}
