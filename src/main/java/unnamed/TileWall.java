/*
 * Models a wall of 144 tiles. Each slot holds an owner, the player index that drew it, and a tile
 * code. A cursor marks the next slot to draw, and a separate remaining count is kept. reset lays
 * out the codes in order, shuffle and shuffleExcluding permute them, the rotate methods swap fixed
 * groups of codes, and the draw methods hand out codes from the cursor onward while stamping the
 * owner. Only reset clears the owners.
 */
package unnamed;

import main.GameScreen;

public final class TileWall {

	/**
	 * slots[i][0] is the owner index and slots[i][1] the tile code.
	 */
	private int[][] slots;
	/**
	 * remaining starts at 128, not 144, and moves apart from cursor; discardTwo lowers it without
	 * moving the cursor.
	 */
	private int remaining, cursor;
	private int[] drawBuffer;

	public TileWall() {
		this.drawBuffer = new int[4];
		this.slots = new int[144][2];
		this.remaining = 128;
		this.cursor = 0;
		this.reset();
	}

	/**
	 * Swaps each slot's code with a random slot; taking the remainder before Math.abs keeps j in 0
	 * to 143. Owners stay as they are, while cursor and remaining restart.
	 */
	public final void shuffle() {
		for (int i = 0; i < 144; i++) {
			final int tmp = slots[i][1];
			final int j = Math.abs(GameScreen.random.nextInt() % 144);
			slots[i][1] = slots[j][1];
			slots[j][1] = tmp;
		}
		this.remaining = 128;
		this.cursor = 0;
	}

	/**
	 * Swaps three-slot runs starting at 0, 16, 32 and 48, each shifted by 4 * offset, with the
	 * runs 108, 96, 84 and 72 slots further on, then makes five single swaps with slots 130 to
	 * 135. Example for offset 1: slots 4 to 6 trade codes with 112 to 114. offset must keep every
	 * index below 144.
	 */
	final void rotateWall(final int offset) {
		int tmp;
		for (int i = 0 + (offset << 2); i < 3 + (offset << 2); i++) {
			tmp = slots[i][1];
			slots[i][1] = slots[i + 108][1];
			slots[i + 108][1] = tmp;
		}
		for (int i = 16 + (offset << 2); i < 19 + (offset << 2); i++) {
			tmp = slots[i][1];
			slots[i][1] = slots[i + 96][1];
			slots[i + 96][1] = tmp;
		}
		for (int i = 32 + (offset << 2); i < 35 + (offset << 2); i++) {
			tmp = slots[i][1];
			slots[i][1] = slots[i + 84][1];
			slots[i + 84][1] = tmp;
		}
		for (int i = 48 + (offset << 2); i < 51 + (offset << 2); i++) {
			tmp = slots[i][1];
			slots[i][1] = slots[i + 72][1];
			slots[i + 72][1] = tmp;
		}
		tmp = slots[3 + (offset << 2)][1];
		slots[3 + (offset << 2)][1] = slots[131][1];
		slots[131][1] = tmp;
		tmp = slots[65 + (offset << 2)][1];
		slots[65 + (offset << 2)][1] = slots[130][1];
		slots[130][1] = tmp;
		tmp = slots[51 + (offset << 2)][1];
		slots[51 + (offset << 2)][1] = slots[135][1];
		slots[135][1] = tmp;
		tmp = slots[19 + (offset << 2)][1];
		slots[19 + (offset << 2)][1] = slots[134][1];
		slots[134][1] = tmp;
		tmp = slots[35 + (offset << 2)][1];
		slots[35 + (offset << 2)][1] = slots[133][1];
		slots[133][1] = tmp;
	}

	/**
	 * Swapping the 48 run a second time puts those codes back, so the net effect is rotateWall
	 * without that run. This holds while the single swaps stay off those slots, which is true for
	 * offset 0.
	 */
	final void rotateWallSide(final int offset) {
		this.rotateWall(offset);
		int tmp;
		for (int i = 48 + (offset << 2); i < 51 + (offset << 2); i++) {
			tmp = slots[i][1];
			slots[i][1] = slots[i + 72][1];
			slots[i + 72][1] = tmp;
		}
	}

	/**
	 * Follows the pattern of rotateWall with distances 124, 112, 100 and 60. Pairs in the last
	 * three runs whose partner would pass slot 143 are skipped, and the last three single swaps go
	 * to slots 4, 5 and 6 instead of 133 to 135.
	 */
	final void rotateWallBack(final int offset) {
		int tmp;
		for (int i = 0 + (offset << 2); i < 3 + (offset << 2); i++) {
			tmp = slots[i][1];
			slots[i][1] = slots[i + 124][1];
			slots[i + 124][1] = tmp;
		}
		for (int i = 16 + (offset << 2); i < 19 + (offset << 2); i++) {
			if (i + 112 >= slots.length)
				continue;
			tmp = slots[i][1];
			slots[i][1] = slots[i + 112][1];
			slots[i + 112][1] = tmp;
		}

		for (int i = 32 + (offset << 2); i < 35 + (offset << 2); i++) {
			if (i + 100 >= slots.length)
				continue;

			tmp = slots[i][1];
			slots[i][1] = slots[i + 100][1];
			slots[i + 100][1] = tmp;
		}

		for (int i = 48 + (offset << 2); i < 51 + (offset << 2); i++) {
			if (i + 60 >= slots.length)
				continue;

			tmp = slots[i][1];
			slots[i][1] = slots[i + 60][1];
			slots[i + 60][1] = tmp;
		}

		tmp = slots[3 + (offset << 2)][1];
		slots[3 + (offset << 2)][1] = slots[131][1];
		slots[131][1] = tmp;
		tmp = slots[65 + (offset << 2)][1];
		slots[65 + (offset << 2)][1] = slots[130][1];
		slots[130][1] = tmp;
		tmp = slots[51 + (offset << 2)][1];
		slots[51 + (offset << 2)][1] = slots[4][1];
		slots[4][1] = tmp;
		tmp = slots[19 + (offset << 2)][1];
		slots[19 + (offset << 2)][1] = slots[5][1];
		slots[5][1] = tmp;
		tmp = slots[35 + (offset << 2)][1];
		slots[35 + (offset << 2)][1] = slots[6][1];
		slots[6][1] = tmp;
	}

	/**
	 * Clears owners and writes codes in order. Slots 0 to 107 get four copies each of 10 to 18, 20
	 * to 28 and 30 to 38; slots 108 to 135 get four each of 40 to 46; slots 136 to 143 get one
	 * each of 50 to 57. cursor and remaining are left as they are.
	 */
	public final void reset() {
		for (int i = 0; i < 144; i++) {
			this.slots[i][0] = 0;
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 4; j++) {
				this.slots[(i << 2) + j][1] = i + 10;
			}
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 4; j++) {
				this.slots[(i << 2) + j + 36][1] = i + 20;
			}
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 4; j++) {
				this.slots[(i << 2) + j + 72][1] = i + 30;
			}
		}
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				this.slots[(i << 2) + j + 108][1] = i + 40;
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				this.slots[(i << 2) + j + 124][1] = (i + 40) + 4;
			}
		}
		for (int i = 0; i < 8; i++) {
			this.slots[i + 136][1] = i + 50;
		}
	}

	public final int getRemaining() {
		return this.remaining;
	}

	public final void discardTwo() {
		this.remaining -= 2;
	}

	public final int drawTile(final int playerIndex) {
		int drawn = 0;
		// A negative cursor reads slot 129 instead; either way the cursor still advances.
		if (cursor < 0) {
			drawn = this.slots[129][1];
			this.slots[129][0] = playerIndex;
		} else {
			drawn = this.slots[this.cursor][1];
			this.slots[this.cursor][0] = playerIndex;
		}
		this.cursor++;
		this.remaining--;
		return drawn;
	}

	public final int drawMatching(final int playerIndex, final int tileIndex) {
		// Scans from cursor through 128 for the first slot with that code. The match trades places
		// with the slot at the cursor, which is drawn, and with no match this falls back to
		// drawTile.
		for (int i = this.cursor; i <= 128; i++) {
			if (this.slots[i][1] == tileIndex) {
				final int drawn = this.slots[i][1];
				this.slots[i][1] = this.slots[cursor][1];
				this.slots[cursor][1] = drawn;
				this.slots[cursor][0] = playerIndex;
				cursor++;
				this.remaining--;
				return drawn;
			}
		}
		return drawTile(playerIndex);
	}

	/**
	 * Returns the same four-element buffer on every call, so a caller must copy it before drawing
	 * again.
	 */
	public final int[] drawQuad(final int playerIndex) {
		for (int j = 0; j < 4; j++) {
			this.drawBuffer[j] = this.slots[this.cursor][1];
			this.slots[this.cursor][0] = playerIndex;
			this.cursor++;
		}
		this.remaining -= 4;
		return this.drawBuffer;
	}

	/**
	 * Skips slots whose group of four, taken mod 4, equals excluded, and retries j until it lands
	 * outside such groups, so those slots keep their codes. Example: excluded 1 freezes slots 4 to
	 * 7, 20 to 23, 36 to 39 and so on. Unlike shuffle, this keeps cursor and remaining.
	 */
	public final void shuffleExcluding(final int excluded) {
		for (int i = 0; i < 144; i++) {
			if ((i / 4) % 4 == excluded)
				continue;

			final int tmp = slots[i][1];
			int j = Math.abs(GameScreen.random.nextInt() % 144);
			while (((j / 4) % 4) == excluded) {
				j = Math.abs(GameScreen.random.nextInt() % 144);
			}
			slots[i][1] = slots[j][1];
			slots[j][1] = tmp;
		}
	}
}
