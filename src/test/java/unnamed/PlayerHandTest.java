package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the table on real tile sets, as MahjongCanvas calls them.
 */
public class PlayerHandTest {

	/**
	 * A hand dealt four tiles at a time, as phase 5 deals, then sorted.
	 */
	static PlayerHand hand(int[] tiles) {
		PlayerHand hand = new PlayerHand(1);
		for (int i = 0; i < 16; i += 4) {
			hand.addTiles(new int[] { tiles[i], tiles[i + 1], tiles[i + 2], tiles[i + 3] });
		}
		hand.sortHand();
		return hand;
	}

	static void assertFull(PlayerHand hand) {
		for (int row = 0; row < 16; row++) {
			assertTrue("row " + row + " is shown", hand.tileAt(row) != -1);
		}
	}

	@Test
	public void dealDrawAndDiscardFromTheWall() {
		TileWall wall = new TileWall();
		PlayerHand hand = new PlayerHand(1);
		for (int i = 0; i < 4; i++) {
			hand.addTiles(wall.drawQuad(0));
		}
		assertEquals(16, hand.count());
		assertEquals("the shared buffer was copied", 10, hand.tileAt(15));
		assertEquals(13, hand.tileAt(0));
		hand.setPending(wall.drawTile(0));
		assertEquals(14, hand.pendingTile());
		assertEquals(4, hand.tileValue(16));
		hand.setPendingSlot(0);
		assertEquals(13, hand.holdingTile());
		assertEquals(-1, hand.pendingTile());
		hand.sortHand();
		assertEquals(14, hand.tileAt(15));
		hand.discardPending();
		assertEquals(-1, hand.holdingTile());
		hand.setPending(20);
		hand.setPendingSlot(16);
		assertEquals(20, hand.holdingTile());
	}

	@Test
	public void winsOnlyWithFiveSetsAndAPair() {
		PlayerHand hand = hand(new int[] { 10, 11, 12, 20, 20, 20, 33, 34, 35, 40, 40, 40, 44, 44, 44, 17 });
		assertTrue(hand.canWin(17));
		assertFalse("one tile short", hand.canWin(18));
		assertEquals(17, hand.chooseDiscard());
		PlayerHand wrap = hand(new int[] { 17, 18, 10, 11, 12, 20, 20, 20, 33, 34, 35, 40, 40, 40, 46, 46 });
		assertFalse("a chow does not run over into the next suit", wrap.canWin(20));
		assertTrue(wrap.canWin(16));
	}

	@Test
	public void chowShapesStopAtTheEdgeOfASuit() {
		PlayerHand hand = hand(new int[] { 11, 12, 16, 17, 21, 22, 40, 42, 30, 30, 31, 31, 32, 32, 45, 46 });
		int[][] options = hand.claimOptions(18);
		assertEquals(-1, options[0][0]);
		assertEquals(-1, options[1][0]);
		assertEquals(16, hand.tileAt(options[2][0]));
		assertEquals(17, hand.tileAt(options[2][1]));
		assertEquals(3, hand.pickChow(18));
		assertEquals(2, hand.findChow(18));
		assertEquals(1, hand.pickChow(10));
		assertEquals(0, hand.pickChow(41));
		assertEquals(-1, hand.findChow(14));
		hand.chow(18, options[2][0], options[2][1]);
		assertEquals(161, hand.tileAt(0));
		assertEquals(181, hand.tileAt(2));
		assertEquals(13, hand.count());
		assertTrue("the chow leaves a tile to discard", hand.pendingTile() != -1);
		assertFull(hand);
	}

	@Test
	public void pongAndTheThreeKindsOfKong() {
		PlayerHand hand = hand(new int[] { 10, 10, 20, 20, 20, 30, 30, 30, 30, 41, 42, 43, 44, 45, 46, 15 });
		assertTrue(hand.canPong(10));
		assertFalse(hand.canKong(10));
		hand.pongTile(10);
		assertEquals(102, hand.tileAt(0));
		assertTrue(hand.pendingTile() != -1);
		assertFull(hand);
		hand.setPendingSlot(16);
		hand.discardPending();

		assertTrue(hand.canKongDiscard(20));
		hand.kong(20);
		assertEquals(3, hand.tileAt(3) % 10);
		assertEquals(10, hand.count());
		assertFull(hand);

		hand.setPending(10);
		assertTrue(hand.canGun(10));
		int[] kongs = hand.findWinningTiles(10);
		assertEquals(10, kongs[0]);
		assertEquals(30, kongs[1]);
		assertEquals(-1, kongs[2]);
		assertEquals(16, hand.slotOf(10));
		hand.pong(10);
		assertEquals(103, hand.tileAt(0));
		hand.setPendingSlot(16);
		hand.discardPending();

		hand.setPending(15);
		hand.discardClaim(30);
		assertEquals(4, hand.tileAt(6) % 10);
		assertEquals("the drawn tile takes the freed row", -1, hand.pendingTile());
		assertEquals(7, hand.count());
		assertFull(hand);
	}

	@Test
	public void concealedKongWithTheDrawnTile() {
		PlayerHand hand = hand(new int[] { 30, 30, 30, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23 });
		hand.setPending(30);
		assertEquals(30, hand.findWinningTiles(30)[0]);
		hand.discardClaim(30);
		assertEquals(-1, hand.pendingTile());
		assertEquals(13, hand.count());
		assertEquals(304, hand.tileAt(0));
		assertFull(hand);
	}

	@Test
	public void flowersLeaveTheHand() {
		PlayerHand hand = hand(new int[] { 50, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 24, 25 });
		assertEquals(50, hand.tileAt(15));
		hand.removeTile(15);
		hand.replaceTile(26, 15);
		hand.setPending(57);
		hand.moveToMeld(57);
		assertEquals(-1, hand.pendingTile());
		assertEquals(2, hand.flowerCount());
		assertEquals(36, hand.flowerAt(0));
		assertEquals(43, hand.flowerAt(1));
		assertEquals(16, hand.count());
	}

	@Test
	public void fanFlagsOfWinningHands() {
		PlayerHand pongs = hand(new int[] { 10, 10, 10, 20, 20, 20, 30, 30, 30, 40, 40, 40, 44, 44, 44, 45 });
		pongs.setPending(45);
		boolean[] flags = pongs.scoreFlagsFor(45);
		assertTrue("all pongs", flags[12]);
		assertTrue("five concealed pongs", flags[8]);
		assertTrue("concealed hand", flags[22]);
		assertTrue("a dragon pong", flags[25]);
		assertFalse(flags[16]);
		assertTrue(pongs.hasFanAt(40));
		assertTrue(pongs.hasSeatBonus(0));
		assertFalse(pongs.hasSeatBonus(1));

		PlayerHand flush = hand(new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 10, 11, 12, 13, 14, 15, 16 });
		flush.setPending(16);
		flags = flush.scoreFlagsFor(16);
		assertTrue("full flush", flags[6]);
		assertTrue("all chows", flags[16]);
		assertFalse(flags[12]);

		PlayerHand dragons = hand(new int[] { 44, 44, 44, 45, 45, 45, 46, 46, 46, 20, 21, 22, 23, 24, 25, 41 });
		dragons.setPending(41);
		flags = dragons.scoreFlagsFor(41);
		assertTrue("big three dragons", flags[5]);
		assertTrue("half flush", flags[13]);
		assertFalse(flags[25]);
	}

	@Test
	public void aWantedTileDrawnFromTheWallLeavesItAndTheWallIsRebuiltForDealerOne() {
		TileWall wall = new TileWall();
		assertEquals(11, wall.drawMatching(1, 11));
		int[] seen = new int[60];
		while (wall.getRemaining() > 0) {
			seen[wall.drawTile(0)]++;
		}
		assertEquals("the tile at the cursor is still drawn", 4, seen[10]);
		assertEquals("the wanted tile is not drawn again", 3, seen[11]);

		// Dealer 1 rebuilds the wall back from offset 3; its slots stay within the wall.
		new TileWall().rotateWallBack(3);
	}
}
