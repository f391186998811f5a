package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

	@Test
	public void musicOnPlaysThroughTheLogosAndVolumeStepsChangeTheVolume() throws Exception {
		Phone.boot(true);
		assertEquals("no error screen after the logo music", 1, GameScreen.state);
		assertEquals(3, GameScreen.sound.volumeStep);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForState(2));
		Object menu = Phone.canvas(Class.forName("unnamed.TitleMenuCanvas"));
		Phone.waitForField(menu, "wipingDown", Boolean.FALSE);
		Phone.pressAll(new int[] { Phone.LEFT, Phone.LEFT, Phone.FIRE });
		assertTrue(Phone.waitForField(menu, "state", new Integer(2)));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForField(menu, "state", new Integer(20)));
		Phone.press(Phone.DOWN);
		assertEquals(4, GameScreen.sound.volumeStep);
		// The phone here answers VolumeControl but keeps no level, so the step is read where the
		// game keeps it, with the control it was applied to.
		assertNotNull(Phone.get(GameScreen.sound, "volumeControl"));
		Phone.pressAll(new int[] { Phone.UP, Phone.UP });
		assertEquals(2, GameScreen.sound.volumeStep);
	}
}
