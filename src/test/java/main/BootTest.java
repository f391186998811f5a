/*
 * Boots a new game with music off, leaves the title with fire, and checks the main menu and a new
 * save's starting money, bonus and first open flag.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

	@Test
	public void newGameBootsThroughSplashAndTitleToMainMenu() throws Exception {
		Phone.boot(false);
		assertEquals("the splash hands over to the title screen", 1, GameScreen.state);
		Thread.sleep(300);
		Phone.press(Phone.FIRE);
		// waitForState polls for up to ten seconds, so a slow title still passes.
		assertTrue("a key leaves the title for the main menu", Phone.waitForState(2));
		assertEquals(1000, GameScreen.money);
		assertEquals(50, GameScreen.moneyBonus);
		assertTrue(GameScreen.openFlags[0]);
	}
}
