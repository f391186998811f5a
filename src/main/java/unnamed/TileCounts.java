/*
 * Tracks how many of each tile remain in a 4 by 9 table, starting at 4 apiece, and logs removed
 * tile codes. A tile code puts the suit plus one in the tens digit and the column in the units
 * digit, so 23 addresses counts[1][3]. counts is static, so the static helpers and every instance
 * share one table, and constructing an instance replaces it.
 */
package unnamed;

/**
 * 牌库管理
 */
public final class TileCounts {

	// 每种牌的剩余数量 [行][列]
	public static byte[][] counts;

	// 已消除记录
	private int[] history = new int[80];
	/**
	 * The number of codes in history, which is also the next write index. The array holds 80, so
	 * at most 80 records fit between resets.
	 */
	private int historyCount;

	/** 构造：初始化 4x9 牌库 */
	public TileCounts() {
		counts = new byte[4][9];
		reset();
	}

	/**
	 * 初始化所有牌为 4 张
	 */
	public final void reset() {
		for (int suit = 0; suit < 4; suit++) {
			for (int num = 0; num < 9; num++) {
				counts[suit][num] = 4;
			}
		}
		historyCount = 0;
	}

	/**
	 * 记录一次消除（tileCode / 10 - 1 为行索引，tileCode % 10 为列索引）
	 */
	public final void record(int tileCode) {
		// 记录历史
		this.history[this.historyCount] = tileCode;
		this.historyCount++;
		// 扣除一张
		counts[tileCode / 10 - 1][tileCode % 10]--;
	}

	// 静态方法：牌库扣除
	// ============================================================
	/**
	 * 从 suitIndex 对应的牌中扣除 need 张
	 */
	public static void consume(int suitIndex, int need) {
		// suitIndex is a full tile code, decoded as in record: consume(17, 2) takes two from
		// counts[0][7].
		counts[suitIndex / 10 - 1][suitIndex % 10] -= need;
	}

	/**
	 * 扣除 base 对应的牌，并按 mode 扣除两张相邻的牌
	 */
	public static void decrementWithNeighbors(int base, int mode) {
		counts[base / 10 - 1][base % 10]--;
		// mode places base within a run of three. Mode 1 removes base to base + 2, mode 2 removes
		// base - 1 to base + 1, mode 3 removes base - 2 to base, and any other mode removes only
		// base. Base 15 with mode 2 lowers counts[0][4], [0][5] and [0][6].
		switch (mode) {
			case 1:
				counts[(base + 1) / 10 - 1][(base + 1) % 10]--;
				counts[(base + 2) / 10 - 1][(base + 2) % 10]--;
				break;
			case 2:
				counts[(base + 1) / 10 - 1][(base + 1) % 10]--;
				counts[(base - 1) / 10 - 1][(base - 1) % 10]--;
				break;
			case 3:
				counts[(base - 1) / 10 - 1][(base - 1) % 10]--;
				counts[(base - 2) / 10 - 1][(base - 2) % 10]--;
				break;
			default:
				break;
		}
	}

	/** 获取已消除数量 */
	public final int getHistoryCount() {
		return historyCount;
	}

	/** 获取历史条目的 cellIndex */
	public final int getCellIndex(int j) {
		int cellCode;
		// Flattens the code to suit * 9 + column, so code 23 gives 1 * 9 + 3 = 12.
		cellCode = (this.history[j] / 10 - 1) * 9 + this.history[j] % 10;
		return cellCode;
	}
}
