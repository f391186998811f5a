/*
 * Draws a command menu of five rows that slides up into place, tracks which rows are enabled and
 * moves a pointer between them. The owner calls reset, then enable for each row to offer, then
 * setSelected or moveSelection on input. Each frame it calls slideIn to advance the animation,
 * then paintBackground and paintCommands, which draw relative to the background's position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;

/**
 * 操作菜单绘制
 */
public final class ActionMenu {

	private GameScreen game;
	private Graphics graphics;
	private Sprite pointer;      // 指针
	/**
	 * The resting spot of the background: x, and the y before slideY is added.
	 */
	private int[] position = {35, 170}; // 默认 x, 目标 y
	private byte[] layout = {5, 0, 21, 90}; // x 偏移, 未用, 行距, 第 5 项 y 偏移
	private Sprite background;   // 背景图
	private Sprite commands;     // 命令文字图
	public int selected;         // 当前选中项（1-5）
	public int slideY;           // 滑入动画 Y 偏移
	public boolean[] enabled;    // 各项是否可用

	/**
	 * 构造函数
	 * 加载背景、命令文字、指针精灵
	 */
	public ActionMenu(GameScreen game) {
		this.game = game;
		this.graphics = game.graphics;
		// Six flags. Slot 0 is read only through isFirstEnabled and is never drawn, slots 1 to 4
		// are the command rows, and slot 5 is the last row.
		this.enabled = new boolean[6];
		if (background == null) {
			background = this.game.resources.loadSprite("/game/action_bg.png");
			commands = this.game.resources.loadSpriteSheet("/game/action_command.png", 5, 1);
			pointer = this.game.resources.loadSprite("/game/tile_point.png");
		}
		// Starting one full background height below the target makes slideIn begin away from its
		// resting place.
		slideY = background.getHeight();
	}

	/**
	 * 重置所有选中状态和可用性
	 */
	public final void reset() {
		for (int i = 0; i < 6; i++) {
			enabled[i] = false;
		}
		selected = 0;
		slideY = background.getHeight();
	}

	/**
	 * 移动选中项（支持循环）
	 */
	public final void moveSelection(int step) {
		// 循环跳过不可用的项
		do {
			// A selection outside 1 to 5 is treated as 5 before stepping, so from 0 a step of 1
			// lands on 1 and a step of -1 lands on 4.
			if (selected <= 0 || selected > 5) {
				selected = 5;
			}
			if (selected == 1 && step == -1) {
				selected = 5;
			} else if (selected == 5 && step == 1) {
				selected = 1;
			} else {
				selected += step;
			}
		} while (!enabled[selected]);
	}

	/** 检查第 0 项是否可用 */
	public final boolean isFirstEnabled() {
		return enabled[0];
	}

	/** 检查第 2 项是否可用 */
	public final boolean isThirdEnabled() {
		return enabled[2];
	}

	/** 检查第 3 项是否可用 */
	public final boolean isFourthEnabled() {
		return enabled[3];
	}

	/**
	 * 设置项的可用状态（index 和 5 置 true，on 时 0 也置 true）
	 */
	public final void enable(int index, boolean on) {
		if (on) {
			enabled[0] = true;
		}
		enabled[index] = true;
		// Entry 5 is enabled on every call, so after any enable the moveSelection loop has an
		// entry to stop on.
		enabled[5] = true;
	}

	/** 设置选中项 */
	public final void setSelected(int selected) {
		this.selected = selected;
	}

	/**
	 * 绘制操作菜单背景（不含命令文字）
	 */
	public final void paintBackground() {
		if (background != null) {
			background.paint(graphics);
		}
	}

	/**
	 * 绘制可用的命令文字和选中指针
	 */
	public final void paintCommands() {
		for (int i = 1; i < 5; i++) {
			// 绘制命令文字
			if (enabled[i]) {
				// Sheet frames 0 to 3 hold rows 1 to 4, and each row sits 21 pixels below the
				// previous one, so row 3 is at background y + 42.
				commands.setFrame(i - 1);
				commands.setPosition(
						background.getX() + layout[0],
						background.getY() + (i - 1) * layout[2]
				);
				commands.paint(graphics);
			}
			// 绘制指针
			if (selected == i) {
				// The pointer is offset from wherever the command sprite was last placed.
				pointer.setPosition(commands.getX() + 10, commands.getY() + 5);
				pointer.paint(graphics);
			}
		}

		// 第 5 项（始终显示）
		commands.setFrame(4);
		commands.setPosition(
				background.getX() + layout[0],
				background.getY() + layout[3]
		);
		commands.paint(graphics);
		if (selected == 5) {
			pointer.setPosition(commands.getX() + 10, commands.getY());
			pointer.paint(graphics);
		}
	}

	/**
	 * 更新滑入动画位置（从下方滑入到目标位置）
	 */
	public final void slideIn() {
		background.setPosition(position[0], position[1] + slideY);
		// slideY falls by a tenth of the height per call until it is at most 11, then rises to 11
		// and stays there. With height 100 it goes 100, 90, ..., 10, then 11, so the menu rests at
		// y 181.
		if (slideY > 11) {
			slideY -= background.getHeight() / 10;
		} else if (slideY < 11) {
			slideY++;
		}
	}
}
