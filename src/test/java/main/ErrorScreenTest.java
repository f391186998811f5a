package main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A screen's exception shows on the error screen; a key goes on to hero select.
 */
public class ErrorScreenTest {

	@Test
	public void anExceptionShowsAndAKeyGoesToHeroSelect() throws Exception {
		Phone.toMenu();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForState(3));
		// As in Phone.toTable, the hero select loop gets time to start reading keys.
		Thread.sleep(300);
		// A bag entry too short for hero 0's item breaks the start.
		GameScreen.bag.addElement(new byte[] { 2 });
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE });
		assertTrue(Phone.waitForState(6));
		GameScreen.bag.removeAllElements();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForState(3));
	}
}
