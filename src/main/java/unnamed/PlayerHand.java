package unnamed;

/**
 * One seat's hand of 16-tile mahjong with flowers.
 * <p>
 * Slots 0-15 are the hand rows, 16 the drawn tile and 17 the tile being given away; -1 is empty.
 * Melds fill the top rows, one row a tile, stored as code * 10 + kind (1 chow, 2 pong, 3 exposed
 * kong, 4 concealed kong; a kong takes three rows and its fourth tile is drawn beside the middle
 * one). Concealed tiles fill the bottom rows 16 - count() .. 15 as tile codes.
 * <p>
 * Fan flags set by scoreFlagsFor, by the points scoreForTurn gives each index: 2 big four winds,
 * 4 little four winds, 5 big three dragons, 6 full flush, 7 all honours, 8 five concealed pongs,
 * 11 four concealed pongs, 12 all pongs, 13 half flush, 14 little three dragons, 15 three
 * concealed pongs, 16 all chows, 22 concealed hand, 25 a dragon pong.
 */
public final class PlayerHand {

	private int[] rows = new int[18];
	private int[] flowers = new int[8];
	private int flowerTotal;

	/**
	 * seat is 1 to 4, the human first.
	 */
	public PlayerHand(int seat) {
		reset();
	}

	/** 清空手牌，準備下一局 */
	public final void reset() {
		for (int i = 0; i < rows.length; i++) {
			rows[i] = -1;
		}
		flowerTotal = 0;
	}

	// ---- 發牌 ----

	/**
	 * Takes a copy of the four tiles of TileWall.drawQuad into the empty rows.
	 */
	public final void addTiles(int[] tiles) {
		for (int i = 0; i < tiles.length; i++) {
			for (int row = 0; row < 16; row++) {
				if (rows[row] == -1) {
					rows[row] = tiles[i];
					break;
				}
			}
		}
		pack();
	}

	/**
	 * The dealt tiles show where they land; there is nothing to move.
	 */
	public final void animate() {
	}

	/** 整理手牌：暗牌由小到大 */
	public final void sortHand() {
		for (int i = 0; i < 16; i++) {
			for (int j = i + 1; j < 16; j++) {
				if (isConcealed(rows[i]) && isConcealed(rows[j]) && rows[j] < rows[i]) {
					int tmp = rows[i];
					rows[i] = rows[j];
					rows[j] = tmp;
				}
			}
		}
		pack();
	}

	/**
	 * Melds to the top rows and concealed tiles to the bottom rows, each group in its order.
	 */
	private void pack() {
		int[] packed = new int[16];
		int top = 0;
		int bottom = 15;
		for (int i = 0; i < 16; i++) {
			packed[i] = -1;
			if (rows[i] > 60) {
				packed[top++] = rows[i];
			}
		}
		for (int i = 15; i >= 0; i--) {
			if (isConcealed(rows[i])) {
				packed[bottom--] = rows[i];
			}
		}
		for (int i = 0; i < 16; i++) {
			rows[i] = packed[i];
		}
	}

	private static boolean isConcealed(int value) {
		return value >= 10 && value < 60;
	}

	/** 暗牌張數 */
	public final int count() {
		int n = 0;
		for (int i = 0; i < 16; i++) {
			if (isConcealed(rows[i])) {
				n++;
			}
		}
		return n;
	}

	// ---- 花牌 ----

	/**
	 * Moves the flower in slot out of the hand; replaceTile fills the slot again.
	 */
	public final void removeTile(int slot) {
		addFlower(rows[slot]);
		rows[slot] = -1;
	}

	public final void replaceTile(int tile, int slot) {
		rows[slot] = tile;
	}

	/**
	 * The drawn flower leaves the hand; the caller draws its replacement.
	 */
	public final void moveToMeld(int tile) {
		addFlower(tile);
		rows[16] = -1;
	}

	private void addFlower(int tile) {
		if (flowerTotal < flowers.length) {
			flowers[flowerTotal++] = tile;
		}
	}

	public final int flowerCount() {
		return flowerTotal;
	}

	/** 第 i 張花牌的圖格 */
	public final int flowerAt(int i) {
		return frameOf(flowers[i]);
	}

	// ---- 格位 ----

	public final int tileAt(int slot) {
		return rows[slot];
	}

	/**
	 * The sprite frame of a concealed, drawn or held tile, below 0 when empty. A meld row gives its
	 * stored value, which lies above 59.
	 */
	public final int tileValue(int slot) {
		if (rows[slot] > 60) {
			return rows[slot];
		}
		if (rows[slot] < 10) {
			return -1;
		}
		return frameOf(rows[slot]);
	}

	/** 面子列的牌圖格 */
	public final int meldTile(int row) {
		return frameOf(rows[row] / 10);
	}

	private static int frameOf(int code) {
		return (code / 10 - 1) * 9 + code % 10;
	}

	/**
	 * The first concealed row holding tile, else 16 for the drawn tile; -1 for none.
	 */
	public final int slotOf(int tile) {
		if (tile == -1) {
			return -1;
		}
		for (int i = 0; i < 16; i++) {
			if (rows[i] == tile) {
				return i;
			}
		}
		if (rows[16] == tile) {
			return 16;
		}
		return -1;
	}

	// ---- 摸牌與打牌 ----

	public final void setPending(int tile) {
		rows[16] = tile;
	}

	public final int pendingTile() {
		return rows[16];
	}

	public final int holdingTile() {
		return rows[17];
	}

	/**
	 * The drawn tile takes the place of the tile in slot, which becomes the held tile. Slot 16
	 * holds the drawn tile itself.
	 */
	public final void setPendingSlot(int slot) {
		if (slot == 16) {
			rows[17] = rows[16];
		} else {
			rows[17] = rows[slot];
			rows[slot] = rows[16];
		}
		rows[16] = -1;
	}

	/** 打出的牌已記錄或被吃碰 */
	public final void discardPending() {
		rows[17] = -1;
	}

	/**
	 * The AI's discard: the slot of the tile with the fewest copies and neighbours, the drawn tile
	 * (16) on a tie.
	 */
	public final int replacementFor(int tile) {
		int[] c = counts(tile);
		int best = 16;
		int bestScore = usefulness(c, tile);
		for (int i = 0; i < 16; i++) {
			if (isConcealed(rows[i]) && usefulness(c, rows[i]) < bestScore) {
				best = i;
				bestScore = usefulness(c, rows[i]);
			}
		}
		return best;
	}

	private static int usefulness(int[] c, int tile) {
		int score = (c[tile] - 1) * 3;
		if (tile < 40) {
			for (int d = -2; d <= 2; d++) {
				if (d != 0 && sameSuit(tile, tile + d) && c[tile + d] > 0) {
					score += 3 - Math.abs(d);
				}
			}
		}
		return score;
	}

	/**
	 * The tile this seat wants from the wall: one that wins, else one that makes a pair a pong; -1
	 * for none.
	 */
	public final int chooseDiscard() {
		int[] c = counts(-1);
		int wanted = -1;
		for (int tile = 10; tile < 47; tile++) {
			if (tile % 10 > 8) {
				continue;
			}
			if (canWin(tile)) {
				return tile;
			}
			if (wanted == -1 && c[tile] == 2) {
				wanted = tile;
			}
		}
		return wanted;
	}

	// ---- 吃碰槓胡 ----

	/**
	 * The concealed rows and tile make five sets and a pair, less one set per meld.
	 */
	public final boolean canWin(int tile) {
		if (tile < 10) {
			return false;
		}
		int[] c = counts(tile);
		for (int i = 10; i < 50; i++) {
			if (c[i] >= 2) {
				c[i] -= 2;
				int sets = triplets(c, true);
				c[i] += 2;
				if (sets >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean canPong(int tile) {
		return counts(-1)[tile] >= 2;
	}

	public final boolean canKong(int tile) {
		return counts(-1)[tile] >= 3;
	}

	public final boolean canPongDiscard(int tile) {
		return canPong(tile);
	}

	public final boolean canKongDiscard(int tile) {
		return canKong(tile);
	}

	/**
	 * The two concealed rows for each chow shape of tile: [0] tile lowest, [1] middle, [2]
	 * highest; -1 where the hand lacks them.
	 */
	public final int[][] claimOptions(int tile) {
		int[][] options = new int[3][];
		options[0] = chowSlots(tile, 1);
		options[1] = chowSlots(tile, 2);
		options[2] = chowSlots(tile, 3);
		return options;
	}

	/** 第一個可吃的形狀 (0-2)，無則 -1 */
	public final int findChow(int tile) {
		return pickChow(tile) - 1;
	}

	/**
	 * The chow mode of TileCounts.decrementWithNeighbors the AI takes, 0 when none.
	 */
	public final int pickChow(int tile) {
		for (int mode = 1; mode <= 3; mode++) {
			if (chowSlots(tile, mode)[0] != -1) {
				return mode;
			}
		}
		return 0;
	}

	/**
	 * The rows of the two tiles that chow tile in mode 1 (tile lowest), 2 (middle) or 3 (highest),
	 * {-1, -1} when the hand lacks one.
	 */
	public final int[] chowSlots(int tile, int mode) {
		int low = tile - mode + 1;
		int[] slots = { -1, -1 };
		if (tile >= 40 || !sameSuit(tile, low) || !sameSuit(tile, low + 2)) {
			return slots;
		}
		int found = 0;
		int[] need = new int[2];
		for (int t = low; t <= low + 2; t++) {
			if (t != tile) {
				need[found++] = t;
			}
		}
		int a = slotOf(need[0]);
		int b = slotOf(need[1]);
		if (a >= 0 && a < 16 && b >= 0 && b < 16) {
			slots[0] = a;
			slots[1] = b;
		}
		return slots;
	}

	private static boolean sameSuit(int tile, int other) {
		return other / 10 == tile / 10 && other % 10 <= 8 && other >= 10;
	}

	/**
	 * Pong of a discard: two concealed copies and tile make a meld, and one concealed tile moves to
	 * the drawn slot for the discard that follows.
	 */
	public final void pongTile(int tile) {
		takeConcealed(tile, 2);
		addMeld(tile, tile, tile, 2);
	}

	public final void chow(int tile, int slotA, int slotB) {
		int a = rows[slotA];
		int b = rows[slotB];
		rows[slotA] = -1;
		rows[slotB] = -1;
		int low = Math.min(tile, Math.min(a, b));
		addMeld(low, low + 1, low + 2, 1);
	}

	/**
	 * Exposed kong of a discard: three concealed copies and tile.
	 */
	public final void kong(int tile) {
		takeConcealed(tile, 3);
		addMeld(tile, tile, tile, 3);
	}

	/**
	 * Up to five tiles this hand can kong now, with the drawn tile: four held, or one that adds to
	 * an exposed pong; -1 padded.
	 */
	public final int[] findWinningTiles(int drawnTile) {
		int[] found = { -1, -1, -1, -1, -1 };
		int[] c = counts(drawnTile);
		int n = 0;
		for (int tile = 10; tile < 50 && n < found.length; tile++) {
			if (c[tile] >= 4 || (c[tile] > 0 && canGun(tile))) {
				found[n++] = tile;
			}
		}
		return found;
	}

	/** 是否可加槓（已有明刻） */
	public final boolean canGun(int tile) {
		for (int i = 0; i < 16; i++) {
			if (rows[i] == tile * 10 + 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds tile to its exposed pong, which becomes an exposed kong; the caller gives the tile away.
	 */
	public final void pong(int tile) {
		for (int i = 0; i < 16; i++) {
			if (rows[i] == tile * 10 + 2) {
				rows[i] = tile * 10 + 3;
			}
		}
	}

	/**
	 * Concealed kong of the four copies in the rows and the drawn slot. When all four were in the
	 * rows the drawn tile takes the freed row.
	 */
	public final void discardClaim(int tile) {
		if (takeConcealed(tile, 4) < 4 && rows[16] == tile) {
			rows[16] = -1;
		}
		addMeld(tile, tile, tile, 4);
	}

	private int takeConcealed(int tile, int n) {
		int taken = 0;
		for (int i = 15; i >= 0 && taken < n; i--) {
			if (rows[i] == tile) {
				rows[i] = -1;
				taken++;
			}
		}
		return taken;
	}

	/**
	 * Puts the meld below the others and keeps 16 rows: a row too many sends the last concealed
	 * tile to the drawn slot, a row too few takes the drawn tile in.
	 */
	private void addMeld(int a, int b, int c, int kind) {
		int[] list = new int[19];
		int melds = 0;
		for (int i = 0; i < 16; i++) {
			if (rows[i] > 60) {
				list[melds++] = rows[i];
			}
		}
		list[melds++] = a * 10 + kind;
		list[melds++] = b * 10 + kind;
		list[melds++] = c * 10 + kind;
		int total = melds;
		for (int i = 0; i < 16; i++) {
			if (isConcealed(rows[i])) {
				list[total++] = rows[i];
			}
		}
		if (total > 16 && rows[16] == -1) {
			rows[16] = list[--total];
		} else if (total < 16 && rows[16] != -1) {
			list[total++] = rows[16];
			rows[16] = -1;
		}
		for (int i = 0; i < 16; i++) {
			rows[i] = -1;
		}
		for (int i = 0; i < total; i++) {
			rows[i < melds ? i : 16 - total + i] = list[i];
		}
	}

	// ---- 計分 ----

	/**
	 * The fans the hand itself earns, with its drawn tile as the winning tile (the caller has set
	 * winTile there); see the class comment for the indices.
	 */
	public final boolean[] scoreFlagsFor(int winTile) {
		boolean[] flags = new boolean[32];
		int[] all = counts(rows[16]);
		boolean exposed = false;
		int meldPongs = 0;
		int concealedKongs = 0;
		int chows = 0;
		for (int i = 0; i < 16; i += 3) {
			if (rows[i] > 60) {
				int kind = rows[i] % 10;
				if (kind != 4) {
					exposed = true;
				}
				if (kind == 1) {
					chows++;
				} else {
					meldPongs++;
				}
				if (kind == 4) {
					concealedKongs++;
				}
				for (int k = 0; k < 3; k++) {
					all[rows[i + k] / 10]++;
				}
			}
		}
		// The best concealed split: most triplets, and whether one has none.
		int[] c = counts(rows[16]);
		int most = -1;
		int least = -1;
		int pair = -1;
		for (int i = 10; i < 50; i++) {
			if (c[i] >= 2) {
				c[i] -= 2;
				int hi = triplets(c, true);
				int lo = triplets(c, false);
				c[i] += 2;
				if (hi > most) {
					most = hi;
					pair = i;
				}
				if (lo >= 0 && (least == -1 || lo < least)) {
					least = lo;
				}
			}
		}
		int hidden = most + concealedKongs;
		if (hidden >= 5) {
			flags[8] = true;
		} else if (hidden == 4) {
			flags[11] = true;
		} else if (hidden == 3) {
			flags[15] = true;
		}
		if (chows == 0 && most >= 0 && most == (count() + (rows[16] != -1 ? 1 : 0) - 2) / 3) {
			flags[12] = true;
		}
		if (meldPongs == 0 && least == 0 && pair < 40 && flowerTotal == 0) {
			flags[16] = true;
		}
		int winds = 0;
		int dragons = 0;
		for (int t = 40; t < 47; t++) {
			if (all[t] >= 3) {
				if (t < 44) {
					winds++;
				} else {
					dragons++;
				}
			}
		}
		if (winds == 4) {
			flags[2] = true;
		} else if (winds == 3 && pair >= 40 && pair < 44) {
			flags[4] = true;
		}
		if (dragons == 3) {
			flags[5] = true;
		} else if (dragons == 2 && pair >= 44) {
			flags[14] = true;
		} else if (dragons > 0) {
			flags[25] = true;
		}
		int suits = 0;
		boolean honours = false;
		for (int s = 1; s <= 4; s++) {
			for (int n = 0; n < 9; n++) {
				if (all[s * 10 + n] > 0) {
					if (s == 4) {
						honours = true;
					} else {
						suits |= 1 << s;
					}
					break;
				}
			}
		}
		if (suits == 0) {
			flags[7] = true;
		} else if (suits == 2 || suits == 4 || suits == 8) {
			if (honours) {
				flags[13] = true;
			} else {
				flags[6] = true;
			}
		}
		flags[22] = !exposed;
		return flags;
	}

	/**
	 * A pong or kong of that honour, in a meld or among the concealed tiles.
	 */
	public final boolean hasFanAt(int code) {
		if (counts(rows[16])[code] >= 3) {
			return true;
		}
		for (int i = 0; i < 16; i++) {
			if (rows[i] > 60 && rows[i] / 10 == code && rows[i] % 10 != 1) {
				return true;
			}
		}
		return false;
	}

	/** 門風：第 n 個風牌的刻子 */
	public final boolean hasSeatBonus(int n) {
		return hasFanAt(40 + n);
	}

	// ---- 拆牌 ----

	/**
	 * Copies of each code among the concealed rows, plus extra when it is a tile.
	 */
	private int[] counts(int extra) {
		int[] c = new int[60];
		for (int i = 0; i < 16; i++) {
			if (isConcealed(rows[i])) {
				c[rows[i]]++;
			}
		}
		if (isConcealed(extra)) {
			c[extra]++;
		}
		return c;
	}

	/**
	 * Splits c wholly into pongs and chows: the most (or least) pongs of a split, -1 when none
	 * exists. c is left as it was.
	 */
	private static int triplets(int[] c, boolean most) {
		int i = 10;
		while (i < 60 && c[i] == 0) {
			i++;
		}
		if (i == 60) {
			return 0;
		}
		int best = -1;
		if (c[i] >= 3) {
			c[i] -= 3;
			int rest = triplets(c, most);
			c[i] += 3;
			if (rest >= 0) {
				best = rest + 1;
			}
		}
		if (i < 40 && sameSuit(i, i + 2) && c[i + 1] > 0 && c[i + 2] > 0) {
			c[i]--;
			c[i + 1]--;
			c[i + 2]--;
			int rest = triplets(c, most);
			c[i]++;
			c[i + 1]++;
			c[i + 2]++;
			if (rest >= 0 && (best == -1 || (most ? rest > best : rest < best))) {
				best = rest;
			}
		}
		return best;
	}
}
