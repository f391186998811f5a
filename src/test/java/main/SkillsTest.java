package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AvatarSprite;
import unnamed.MahjongCanvas;
import unnamed.SaveManager;

/**
 * A skill bought in the table's shop and used before the hand, then the hero's item used on a
 * target seat during play; each plays its effect, then applies.
 */
public class SkillsTest {

	static Object table;

	static AvatarSprite seat(int i) throws Exception {
		return ((AvatarSprite[]) Phone.get(table, "playerStates"))[i];
	}

	/**
	 * Fires the choice, waits for the skill to apply, and sees its effect animation on the way.
	 */
	static void effectThenApplied(int target, int skill) throws Exception {
		boolean effect = false;
		long start = System.currentTimeMillis();
		long end = start + 30000;
		Phone.screen.keyPressed(Phone.FIRE);
		while (!seat(target).activeFlags[skill]) {
			if (System.currentTimeMillis() > start + 100) {
				Phone.screen.keyReleased(Phone.FIRE);
			}
			assertTrue("skill " + skill + " applied", System.currentTimeMillis() < end);
			assertEquals(4, GameScreen.state);
			effect |= Phone.get(table, "effectAnimation") != null;
			Thread.sleep(2);
		}
		Phone.screen.keyReleased(Phone.FIRE);
		assertTrue("the effect played first", effect);
	}

	@Test
	public void preRoundSkillThenItemOnASeat() throws Exception {
		Phone.toTable();
		table = Phone.canvas(MahjongCanvas.class);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.pressAll(new int[] { Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE });
		assertEquals(30, GameScreen.moneyBonus);
		Thread.sleep(1200);
		Phone.pressAll(new int[] { Phone.LEFT_SOFT, Phone.LEFT_SOFT });
		assertEquals(2, GameScreen.bag.size());

		Phone.press(Phone.LEFT_SOFT);
		effectThenApplied(0, 0);
		assertEquals(1, GameScreen.bag.size());
		assertEquals(3, new SaveManager().load("bag").length);

		Phone.toHumanTurn(table);
		Phone.pressTo(table, Phone.LEFT_SOFT, 12);
		assertEquals(12, Phone.getInt(table, "phase"));
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE });
		assertEquals("a target seat to choose", 19, Phone.getInt(table, "phase"));
		Phone.press(Phone.LEFT);
		effectThenApplied(2, 2);
		assertEquals(0, GameScreen.bag.size());
		assertTrue(Phone.waitForField(table, "phase", new Integer(9)));
	}
}
