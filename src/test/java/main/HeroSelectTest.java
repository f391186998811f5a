package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import unnamed.SaveManager;

/**
 * Hero select: browsing, a hero's skills, buying a locked hero, starting with an owned one, and
 * the save a restart reads.
 */
public class HeroSelectTest {

	@Test
	public void browseBuyAndStartWithAnOwnedHero() throws Exception {
		Phone.toMenu();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitForState(3));
		// Browsing ends on hero 1, the one the game starts with below.
		Phone.pressAll(new int[] { Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN });

		// Hero 1 costs 15000: the skills, the shortfall tip, and its yes opens the shop.
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE });
		assertFalse(GameScreen.openFlags[1]);
		assertEquals(1000, GameScreen.money);
		Phone.press(Phone.FIRE);
		assertFalse("the shop is open", GameScreen.icons[0].isVisible());
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameScreen.icons[0].isVisible());
		assertEquals(3, GameScreen.state);

		GameScreen.money = 15500;
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE });
		assertTrue("bought", GameScreen.openFlags[1]);
		assertEquals(500, GameScreen.money);
		assertEquals(50, GameScreen.moneyBonus);
		assertEquals(1, new SaveManager().load("open")[1]);
		assertEquals(500, new SaveManager().load("money")[0]);
		// The success tip closes by itself.
		Thread.sleep(1500);
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE });
		assertTrue(Phone.waitForState(4));
		assertEquals(1, GameScreen.slots[0]);
		assertArrayEquals(new byte[] { 1, 0, 1 }, (byte[]) GameScreen.bag.elementAt(0));
		assertArrayEquals(new int[] { 1, 0, 1 }, new SaveManager().load("bag"));

		// A restart reads the save back.
		GameScreen.money = 0;
		GameScreen.openFlags[1] = false;
		GameScreen.bag = new Vector();
		Method load = GameScreen.class.getDeclaredMethod("loadSaveData", new Class[0]);
		load.setAccessible(true);
		load.invoke(Phone.screen, new Object[0]);
		assertEquals(500, GameScreen.money);
		assertTrue(GameScreen.openFlags[1]);
		assertEquals(1, GameScreen.bag.size());
		new SaveManager().save("use", new int[] { 2 });
		assertArrayEquals(new int[] { 2 }, new SaveManager().load("use"));
	}
}
