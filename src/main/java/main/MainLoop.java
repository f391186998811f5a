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
		MainLoop mainLoop = this;
		while (true) {
			try {
				switch (GameScreen.state) {
				case 0:
					SplashScreen splashScreen = new SplashScreen(mainLoop.canvas);
					splashScreen.init();
					System.gc();
					break;
													
				case 1:
					MenuScreen menuScreen = new MenuScreen(mainLoop.canvas);
					menuScreen.showMenu();
					break;
										
				case 2:
					TitleMenuCanvas titleMenuCanvas = new TitleMenuCanvas(mainLoop.canvas);
					titleMenuCanvas.runLoop();					
					break;
							
				case 3:
					SelectScreen selectScreen = new SelectScreen(mainLoop.canvas);
					selectScreen.run();
					break;
											
				case 4:
					// Cleared so a key still held from the previous screen does not act in the
					// game.
					mainLoop.canvas.action = 0;
					MahjongCanvas MahjongCanvas = new MahjongCanvas(mainLoop.canvas);
					MahjongCanvas.runGameLoop();
					break;
					
				case 6:
					mainLoop.graphics.setColor(0, 0, 0);
					mainLoop.graphics.fillRect(0, 0, mainLoop.canvas.getWidth(), mainLoop.canvas.getHeight());
					mainLoop.graphics.setColor(255, 255, 255);
					mainLoop.graphics.drawString(mainLoop.errorMessage, 0, 0, 0);
					mainLoop.canvas.flushGraphics();
					if (mainLoop.canvas.action != 0) {
						GameScreen.state = 3;
					}
					break;
				}
			}
			catch (Exception err) {
				err.printStackTrace();
				mainLoop.errorMessage = err.toString();
				GameScreen.state = 6;
				mainLoop.canvas.action = 0;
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
