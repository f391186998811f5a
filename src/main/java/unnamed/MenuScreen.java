package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;

/**
 * 標題畫面：顯示遊戲標題，按任一鍵進入主選單（state 2）
 */
public final class MenuScreen {

	private GameScreen game;
	private Graphics graphics;
	private boolean finished;
	private long frameStart;
	private int frameTime;

	/**
	 * 標題圖
	 */
	private Sprite title;

	public MenuScreen(GameScreen game) {
		this.game = game;
		graphics = game.graphics;
	}

	/**
	 * Blocks until a key is pressed, then hands over to state 2.
	 */
	public final void showMenu() {
		// Clears the key still held from the splash.
		game.action = 0;
		title = game.resources.loadSprite("/title/title.png");
		title.setPosition(GameScreen.offsetX, GameScreen.offsetY);
		while (!finished) {
			frameStart = System.currentTimeMillis();
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
			title.paint(graphics);
			game.flushGraphics();
			if (game.action != 0) {
				game.action = 0;
				title = null;
				finished = true;
				GameScreen.state = 2;
			}
			frameTime = (int) (System.currentTimeMillis() - frameStart);
			try {
				// 40 ms per frame, as the other screens.
				if (frameTime < 40) {
					Thread.sleep(40 - frameTime);
				} else {
					Thread.sleep(1L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
