package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;

/**
 * 擲骰：三顆骰子的點數和決定莊家，之後每局開牌前再擲一次
 */
public final class StageSequence {

	/**
	 * Paints a roll takes: the dice tumble for the first half and rest for the second.
	 */
	private static final int ROLL_FRAMES = 40;

	private Graphics graphics;
	/**
	 * 骰子，frame 0-5 為點數 1-6
	 */
	private Sprite dice;
	private int[] faces = new int[3];
	private int total;
	private boolean ready = true;
	private int shown;

	public StageSequence(GameScreen app) {
		graphics = app.graphics;
		dice = app.resources.loadSpriteSheet("/stage/dice.png", 6, 1);
	}

	/**
	 * True before the first roll and again after restart.
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * Rolls three dice; the roll is then shown by paint.
	 */
	public final void next() {
		ready = false;
		shown = 0;
		total = 0;
		for (int i = 0; i < faces.length; i++) {
			faces[i] = Math.abs(GameScreen.random.nextInt()) % 6;
			total += faces[i] + 1;
		}
	}

	/**
	 * The points of the last roll, 3 to 18.
	 */
	public final int currentIndex() {
		return total;
	}

	public final boolean isFinished() {
		return !ready && shown >= ROLL_FRAMES;
	}

	public final void restart() {
		ready = true;
	}

	public final void paint() {
		if (ready) {
			return;
		}
		if (shown < ROLL_FRAMES) {
			shown++;
		}
		for (int i = 0; i < faces.length; i++) {
			if (shown < ROLL_FRAMES / 2) {
				dice.setFrame(Math.abs(GameScreen.random.nextInt()) % 6);
			} else {
				dice.setFrame(faces[i]);
			}
			dice.setPosition(GameScreen.offsetX + (GameScreen.viewWidth - dice.getWidth() * 3) / 2 + i * dice.getWidth(),
					GameScreen.offsetY + (GameScreen.viewHeight - dice.getHeight()) / 2);
			dice.paint(graphics);
		}
	}
}
