package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.SaveManager;

/**
 * The shop from the main menu: bonus exchanged for money, a skill and an item bought into the bag,
 * the second page, and the cannot-afford dialog.
 */
public class ShopTest {

	@Test
	public void exchangeBuyPageAndCannotAfford() throws Exception {
		Object shop = Phone.get(Phone.toMenu(), "shop");
		Phone.pressAll(new int[] { Phone.LEFT, Phone.FIRE });

		// Exchange two steps: 20 bonus for 400 money. Fire again on the result exchanges no more.
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.FIRE, Phone.FIRE });
		assertEquals(30, GameScreen.moneyBonus);
		assertEquals(1400, GameScreen.money);
		assertArrayEquals(new int[] { 1400, 30 }, new SaveManager().load("money"));
		Thread.sleep(1800);

		// Skill 0 of tab 1 costs 20. Fire on the success message is let go.
		Phone.pressAll(new int[] { Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE });
		assertEquals(10, GameScreen.moneyBonus);
		assertArrayEquals(new byte[] { 1, 0, 1 }, (byte[]) GameScreen.bag.elementAt(0));
		assertArrayEquals(new int[] { 1, 0, 1 }, new SaveManager().load("bag"));
		Thread.sleep(1200);
		assertEquals(Boolean.FALSE, Phone.get(shop, "buying"));

		// Item 4 of tab 2, first of the second page, costs 15: the cannot-afford dialog, then no.
		Phone.pressAll(new int[] { Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN });
		Phone.pressAll(new int[] { Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE });
		assertEquals(10, GameScreen.moneyBonus);
		assertEquals(1, GameScreen.bag.size());

		// Item 3, last of the first page, costs 5.
		Phone.pressAll(new int[] { Phone.UP, Phone.FIRE, Phone.FIRE });
		assertEquals(5, GameScreen.moneyBonus);
		assertArrayEquals(new byte[] { 2, 3, 1 }, (byte[]) GameScreen.bag.elementAt(1));
		assertArrayEquals(new int[] { 1, 0, 1, 2, 3, 1 }, new SaveManager().load("bag"));
		Thread.sleep(1200);

		Phone.pressAll(new int[] { Phone.LEFT_SOFT, Phone.LEFT_SOFT });
		Object menu = Phone.canvas(Class.forName("unnamed.TitleMenuCanvas"));
		Phone.pressAll(new int[] { Phone.RIGHT });
		assertEquals("back on the main menu", 0, Phone.getInt(menu, "selectedIndex"));
	}
}
