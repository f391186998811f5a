package main;

import javax.microedition.lcdui.Graphics;

import unnamed.MahjongCanvas;
import unnamed.MenuScreen;
import unnamed.SelectScreen;
import unnamed.TitleMenuCanvas;

/**
 * Runs forever on its own thread. Each screen's method blocks until that screen changes
 * GameScreen.state, and the next pass builds the screen for the new state.
 */
public final class MainLoop implements Runnable {
	boolean active;

	private GameScreen canvas;
	private Graphics graphics;
	private String errorMessage;

	public MainLoop(GameScreen activity) {
		canvas = activity;
		graphics = canvas.graphics;
		// Reset here so the splash screen always runs first.
		GameScreen.state = 0;
	}

	public final void run() {
		while (true) {
			try {
				switch (GameScreen.state) {
				case 0:
					SplashScreen splashScreen = new SplashScreen(canvas);
					splashScreen.init();
					System.gc();
					break;
													
				case 1:
					MenuScreen menuScreen = new MenuScreen(canvas);
					menuScreen.showMenu();
					break;
										
				case 2:
					TitleMenuCanvas titleMenuCanvas = new TitleMenuCanvas(canvas);
					titleMenuCanvas.runLoop();					
					break;
							
				case 3:
					SelectScreen selectScreen = new SelectScreen(canvas);
					selectScreen.run();
					break;
											
				case 4:
					// Cleared so a key still held from the previous screen does not act in the
					// game.
					canvas.action = 0;
					MahjongCanvas mahjongCanvas = new MahjongCanvas(canvas);
					mahjongCanvas.runGameLoop();
					break;
					
				case 6:
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
					graphics.setColor(255, 255, 255);
					graphics.drawString(errorMessage, 0, 0, 0);
					canvas.flushGraphics();
					if (canvas.action != 0) {
						GameScreen.state = 3;
					}
					break;
				}
			}
			catch (Exception err) {
				err.printStackTrace();
				errorMessage = err.toString();
				GameScreen.state = 6;
				canvas.action = 0;
			}
			try {
				Thread.sleep(30L);
			}
			catch (InterruptedException err2) {
				System.out.println("MainControl Error:" + err2);
			}
		}
	}
}
