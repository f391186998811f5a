/*
 * Opens the more games item with three lefts, picks yes with up and fire, and waits up to five
 * seconds for the MIDlet to stop being current.
 */
package main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

	@Test
	public void yesOpensTheUrlAndQuits() throws Exception {
		Object menu = Phone.toMenu();
		Phone.pressAll(new int[] { Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE });
		assertTrue(Phone.waitForField(menu, "state", new Integer(23)));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Midlet.instance;
			}
		}, 5000));
	}
}
