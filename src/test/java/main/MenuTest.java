/*
 * Walks the main menu's items in one booted game shared by all five tests. JUnit runs them in name
 * order, so each starts where the last left the menu, and the exit runs last. choose steps left to
 * an item, fires, then waits for the menu's state and for its wipe to end.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's five items, in one game: the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Reassigned in d_startGoesToHeroSelect, because coming back from hero select gives a new
	 * TitleMenuCanvas; Phone.canvas picks the one not finished.
	 */
	static Object menu;

	@BeforeClass
	public static void start() throws Exception {
		menu = Phone.toMenu();
	}

	static void choose(int index, int state) throws Exception {
		while (Phone.getInt(menu, "selectedIndex") != index) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		assertTrue("menu state " + state, Phone.waitForField(menu, "state", new Integer(state)));
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
	}

	@Test
	public void a_settingsVolumeInfoCreditsAndBack() throws Exception {
		choose(2, 2);
		// Settings item 0 opens volume in state 20. Down then up moves the step from 0 to 1 and
		// back, and fire returns to settings in state 2.
		choose(0, 20);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameScreen.sound.volumeStep);
		Phone.press(Phone.UP);
		assertEquals(0, GameScreen.sound.volumeStep);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.getInt(menu, "state"));
		choose(1, 21);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForField(menu, "state", new Integer(2)));
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
		choose(2, 22);
		assertTrue("the credits roll back to the settings", Phone.waitForField(menu, "state", new Integer(2)));
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
		choose(3, 1);
	}

	@Test
	public void b_moreGamesNoGoesBack() throws Exception {
		choose(3, 23);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForField(menu, "state", new Integer(1)));
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
	}

	@Test
	public void c_startWithoutMoneyShowsTheTip() throws Exception {
		// With 100 money, start opens the tip in state 26 instead of going on to state 10.
		GameScreen.money = 100;
		choose(0, 26);
		// Fire held through the way back is not taken again by the menu.
		Phone.screen.keyPressed(Phone.FIRE);
		assertTrue(Phone.waitForField(menu, "state", new Integer(1)));
		Thread.sleep(1000);
		// Fire is released only once the menu is back in state 1. The held key must not pick start
		// again, so both states stay unchanged.
		Phone.screen.keyReleased(Phone.FIRE);
		assertEquals(1, Phone.getInt(menu, "state"));
		assertEquals(2, GameScreen.state);
		GameScreen.money = 1000;
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
	}

	@Test
	public void d_startGoesToHeroSelect() throws Exception {
		choose(0, 10);
		assertTrue(Phone.waitForState(3));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForState(2));
		menu = Phone.canvas(Class.forName("unnamed.TitleMenuCanvas"));
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
	}

	@Test
	public void e_exitQuits() throws Exception {
		assertSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
		while (Phone.getInt(menu, "selectedIndex") != 4) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		Thread.sleep(1000);
		// Exit ends the MIDlet, so the bridge no longer reports this instance.
		assertFalse(Midlet.instance == MIDletBridge.getCurrentMIDlet());
	}
}
