package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The boot sequence: a music on/off choice, two logo animations, then a screen that waits for any
 * key and sets state 1.
 */
public final class SplashScreen extends GameCanvas {
	boolean finished;
	int frameDelay;
	int tick;
	Sprite background;
	Sprite musicPoint;

	private GameScreen canvas;
	private Graphics graphics;
	private Sprite logo1;
	private Sprite logo2;
	private Sprite logo3;
	private Sprite nextSprite;
	int scrollY;
	int clipTop;
	private boolean musicOn;

	public SplashScreen(GameScreen canvas) {
		super(false);
		this.canvas = canvas;
		this.graphics = canvas.graphics;
		super.setFullScreenMode(true);
	}

	public final void init() {
		finished = false;
		tick = 0;
		frameDelay = 50;
		scrollY = 0;
		clipTop = super.getHeight();
		try {
			background = new Sprite(Image.createImage("/logoimg/music_bg.png"));
			musicPoint = new Sprite(Image
				.createImage("/logoimg/music_point.png"), 20, 10);
		}
		catch (Exception err) {
		}
		background.setPosition(
			(getWidth() - background.getWidth()) / 2,
			(getHeight() - background.getHeight()) / 2);
		// The loop runs inside init, so init returns only after the splash has finished.
		runLoop();
	}

	public final void runLoop() {
		while (!finished) {
			// musicPoint is non-null only during the music choice: left turns music on, right
			// turns it off, and fire applies the choice.
			if (musicPoint != null) {
				if (GameScreen.leftHeld) {
					musicOn = true;
				}

				if (GameScreen.rightHeld) {
					musicOn = false;
				}

				if ((GameScreen.fireHeld) && (background != null)) {
					if (musicOn) {
						GameScreen.sound.setMuted(false);
					}
					else {
						GameScreen.sound.setMuted(true);
					}
					// Dropping both choice sprites ends the choice phase for good.
					musicPoint = null;
					background = null;
					try {
						logo1 = new Sprite(Image
							.createImage("/logoimg/auerlogo_1.png"));
						logo2 = new Sprite(Image
							.createImage("/logoimg/auerlogo_2.png"));
						logo3 = new Sprite(Image
							.createImage("/logoimg/auerlogo_3.png"));

						logo1
							.setPosition(
								(canvas.getWidth() - logo1
									.getWidth()) / 2 - 30,
								(canvas.getHeight() - logo1
									.getHeight()) / 2);
						// Placed from logo1's size so that the three parts line up.
						logo2.setPosition(
							(canvas.getWidth() - logo1
								.getWidth()) / 2 + 16,
							(canvas.getHeight() - logo1
								.getHeight()) / 2);
						logo3
							.setPosition(
								(canvas.getWidth() - logo1
									.getWidth()) / 2 + 16,
								(canvas.getHeight() - logo1
									.getHeight()) / 2 + 15);
					}
					catch (Exception err) {
						err.printStackTrace();
					}
				}
			}

			// tick advances only while logos exist.
			if (logo1 != null) {
				if (tick == 34) {
					logo1 = null;
					logo2 = null;
					logo3 = null;
					try {
						logo1 = new Sprite(Image
							.createImage("/logoimg/e7playlogo_1.png"), 17, 22);
						logo2 = new Sprite(Image
							.createImage("/logoimg/e7playlogo_2.png"));

						logo1.setPosition(
							(canvas.getWidth() - 90) / 2, getHeight());
						logo2.setPosition(-94, getHeight() / 2);
					}
					catch (Exception _ex) {
					}
					// Together with the increment below, tick goes from 34 to 36 on the swap
					// frame.
					tick += 1;
				}
				tick += 1;
			}

			if (logo1 != null) {
				graphics.setColor(255, 255, 255);
			}
			else {
				graphics.setColor(0, 0, 0);
			}
			graphics.fillRect(
				0, 0, getWidth() + 50, getHeight() + 100);

			if (background != null) {
				background.paint(graphics);

				if (musicOn) {
					musicPoint.setFrame(1);
					musicPoint.setPosition(
						background.getX() + 80, background
							.getY() + 30);
					musicPoint.paint(graphics);
					musicPoint.setFrame(2);
					musicPoint.setPosition(
						background.getX() + 100, background
							.getY() + 30);
					musicPoint.paint(graphics);
				}
				else {
					musicPoint.setFrame(0);
					musicPoint.setPosition(
						background.getX() + 80, background
							.getY() + 30);
					musicPoint.paint(graphics);
					musicPoint.setFrame(3);
					musicPoint.setPosition(
						background.getX() + 100, background
							.getY() + 30);
					musicPoint.paint(graphics);
				}
			}

			if (logo1 != null) {
				if (tick < 35) {
					logo1.paint(graphics);
					logo2.paint(graphics);
				}

				if (logo3 != null) {
					logo3.paint(graphics);
				}

				// Before tick 15, a block in the background color slides right 10 px per tick and
				// uncovers the logo. From tick 20 to 34, a second block slides in and hides it
				// again.
				if (tick < 15) {
					graphics.fillRect(
						logo1.getX() + tick * 10 - 15, logo1
							.getY(), 130, 100);
				}
				else if (tick >= 20) {
					if (tick < 35) {
						graphics.fillRect(
							logo1.getX() + (tick - 20) * 10 - 180,
							logo1.getY(), 170, 100);
						// Played on the last frame of the first logo set, one frame before the
						// swap.
						if (tick == 34) {
							GameScreen.sound.play(
								"/sound/logo.mid", "audio/midi", 1, true);
						}
					}
					else if (tick < 140) {
						drawLogoBounce();
						if (tick > 70) {
							// logo2 enters from the left at 20 px per tick, then steps back 1 px
							// at a time until centered.
							if (logo2.getX() < (getWidth() - logo2
								.getWidth()) / 2) {
								logo2.move(20, 0);
							}
							else if (logo2.getX() > (getWidth() - logo2
								.getWidth()) / 2) {
								logo2.move(-1, 0);
							}
							logo2.paint(graphics);
						}
					}
				}
			}

			// From tick 101 the turn screen closes over everything.
			if (tick > 100) {
				drawTurnScreen();
				if (logo3 != null) {
					logo3.paint(graphics);
					nextSprite.paint(graphics);

					graphics.setColor(153, 153, 153);

					// The version text appears in grey, top left, once the turn screen's images
					// are loaded.
					graphics.drawString(
						"版本:"
							+ Midlet.instance
								.getAppProperty("MIDlet-Version"), 0, 0, 0);
				}
			}

			canvas.flushGraphics();
			try {
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException _ex) {
			}
		}
	}

	private void drawLogoBounce() {
		for (int offset = 0; offset < 6; offset++) {
			// Each of the six frames rises 10 px per tick, starting 20 px below the previous one,
			// and stops at height/2 - 25. At tick 45 with height 300, frame 0 is at 200. Frames
			// sit 15 px apart across a centered 90 px row; frame 3 is nudged 4 px right.
			int yPos = getHeight() - (tick - 35) * 10 + offset * 20;
			logo1.setFrame(offset);
			if (yPos > getHeight() / 2 - 30) {
				if (offset == 3) {
					logo1.setPosition(
						(canvas.getWidth() - 90) / 2 + 4 + offset * 15, yPos);
				}
				else {
					logo1.setPosition(
						(canvas.getWidth() - 90) / 2 + offset * 15, yPos);
				}
			}
			else if (offset == 3) {
				logo1.setPosition(
					(canvas.getWidth() - 90) / 2 + 4 + offset * 15, getHeight() /
						2 - 25);
			}
			else {
				logo1.setPosition(
					(canvas.getWidth() - 90) / 2 + offset * 15, getHeight() / 2 -
						25);
			}
			logo1.paint(graphics);
		}
	}

	private void drawTurnScreen() {
		// White bands grow 5 px per frame from the top and bottom until they meet; a frameDelay of
		// 20 speeds this up.
		if (scrollY < getHeight() / 2 + 10) {
			frameDelay = 20;
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), scrollY);
			graphics.fillRect(0, clipTop, getWidth(), getHeight());
			scrollY += 5;
			clipTop -= 5;
			return;
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		// Once the screen is covered, turn.png is loaded past the right edge. It slides left 15 px
		// per frame, then moves right 2 px at a time until within 1 px of center.
		if (logo3 == null) {
			try {
				logo3 = new Sprite(Image.createImage("/logoimg/turn.png"));
				logo3
					.setPosition(
						canvas.getWidth() + 30, (canvas.getHeight() - logo3
							.getHeight()) / 2);
				nextSprite = new Sprite(Image.createImage("/logoimg/next.png"));
				nextSprite.setPosition(
					3, canvas.getHeight() - nextSprite.getHeight() - 3);
			}
			catch (Exception _ex) {
			}
		}
		else if (logo3.getX() > (canvas.getWidth() - logo3.getWidth()) / 2) {
			logo3.move(-15, 0);
		}
		else if (logo3.getX() < (canvas.getWidth() - logo3.getWidth()) / 2 - 1) {
			logo3.move(2, 0);
		}
		// Any key ends the splash, releases the images and moves to state 1.
		if (canvas.action != 0) {
			finished = true;

			background = null;
			musicPoint = null;
			logo1 = null;
			logo2 = null;
			logo3 = null;
			nextSprite = null;

			GameScreen.state = 1;
			System.gc();
		}
	}
}
