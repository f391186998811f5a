package main;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Resettable;
import unnamed.SaveManager;
import unnamed.SoundPlayer;
import unnamed.ScreenBuffer;
import unnamed.ResourceLoader;

/**
 * Shared by every screen: input arrives through action and the static held flags, and layout
 * through offsetX, offsetY and the 240x300 view.
 */
public final class GameScreen extends GameCanvas implements Resettable {
	public static Display display;
	public Graphics graphics;
	public int action;
	// key layout variant, read from the MIDlet version
	private byte version = 0;
	public static int state;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean fireHeld;
	public static Random random;
	public ResourceLoader resources;
	public static int offsetX;
	public static int offsetY;
	public static int viewWidth;
	public static int viewHeight;
	public static SaveManager saveData;

	public static SoundPlayer sound;

	public static Vector bag;
	public static int money;
	public static int moneyBonus;
	public static boolean[] openFlags;
	
	
	/**
	 * Eight rows, the same count as openFlags and stageScripts.
	 */
	public static final int[][] scoreTable = new int[][]{
		{ 0, 0 }, { 15000, 0 }, { 10000, 100 }, { 7000, 300 }, { 15000, 400 }, { 20000, 500 }, { 30000, 550 }, { 40000, 600 }
	};

	public static int[] slots;
	public static final byte[][][] stageScripts = new byte[][][] {
		{
			{ 2, 0, 1 }
		},
		{
			{ 1, 0, 1 }
		},
		{
			{ 2, 3, 1 },
			{ 2, 9, 1 }
		},
		{
			{ 1, 0, 1 },
			{ 2, 9, 1 }
		},
		{
			{ 1, 1, 1 },
			{ 2, 4, 1 }
		},
		{
			{ 1, 4, 1 },
			{ 2, 7, 1 }
		},
		{
			{ 2, 5, 1 },
			{ 2, 7, 1 },
			{ 2, 13, 1 }
		},
		{
			{ 1, 5, 1 },
			{ 2, 8, 1 },
			{ 1, 2, 1 }
		}
	};
	
	public static final byte[][] enemyData;

	public static Sprite[] icons;
	
	static {
		openFlags = new boolean[] {
			true, false, false, false, false, false, false, false };
		slots = new int[] { -1, -1, -1, -1 };
		bag = new Vector();

		enemyData = new byte[][] {
			new byte[0],
			{ 20, 20, 20, 10, 10, 10 },
			{
				1, 3, 7, 1, 2, 4, 1, 2, 5, 1, 1, 10, 10,
				10 }
		};
		
		GameScreen.icons = new Sprite[7];
	}

	public GameScreen(Display d) {
		super(false);
		// Full screen mode is set before any getWidth or getHeight call, so the layout uses the
		// whole display.
		super.setFullScreenMode(true);
		random = new Random();
		// Takes the fifth character of MIDlet-Version as a digit, e.g. "1.0.3" gives 3. A shorter
		// string or a non-digit there throws; a value outside 0 to 3 makes handleKey ignore every
		// key.
		version = (byte) Integer.parseInt(Midlet.instance.getAppProperty(
			"MIDlet-Version").substring(4, 5));
		display = d;
		d.setCurrent(this);
		resources = new ResourceLoader();

		// Centers the 240 wide view: a width of 320 gives offsetX 40; narrower screens start at 0.
		if (240 > getWidth()) {
			offsetX = 0;
		}
		else {
			offsetX = (getWidth() - 240) / 2;
		}

		viewWidth = 240;

		// Heights under 300 shift up by 3, heights over 320 use a fixed 10, and heights in between
		// are centered, e.g. 310 gives 5.
		if (300 > getHeight()) {
			offsetY = -3;
		}
		else if (getHeight() > 320) {
			offsetY = 10;
		}
		else {
			offsetY = (getHeight() - 300) / 2;
		}
		viewHeight = 300;
		// Must be set before MainLoop is built, since its constructor copies graphics.
		graphics = getGraphics();

		loadSaveData();
		sound = new SoundPlayer();
		
		new ScreenBuffer(graphics, getWidth(), getHeight());
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// Icons 0, 2 and 4 sit bottom left and 1, 3 and 5 bottom right; icon 2 uses the same image
		// as icon 0.
		GameScreen.icons[0] = resources.loadSprite("/buyinfo/skillIcon.png");
		GameScreen.icons[0].setPosition(offsetX, offsetY + viewHeight - GameScreen.icons[0].getHeight());
		GameScreen.icons[1] = resources.loadSprite("/buyinfo/marketIcon.png");
		GameScreen.icons[1].setPosition(offsetX + viewWidth - GameScreen.icons[1].getWidth(), offsetY + viewHeight - GameScreen.icons[1].getHeight());

		GameScreen.icons[2] = resources.loadSprite("/buyinfo/skillIcon.png");
		GameScreen.icons[2].setPosition(offsetX, offsetY + viewHeight - GameScreen.icons[2].getHeight());
		GameScreen.icons[3] = resources.loadSprite("/buyinfo/menuIcon.png");
		GameScreen.icons[3].setPosition(offsetX + viewWidth - GameScreen.icons[3].getWidth(), offsetY + viewHeight - GameScreen.icons[3].getHeight());

		GameScreen.icons[4] = resources.loadSprite("/buyinfo/back.png");
		GameScreen.icons[4].setPosition(offsetX, offsetY + viewHeight - GameScreen.icons[4].getHeight());

		GameScreen.icons[5] = resources.loadSprite("/buyinfo/bug_1.png");
		GameScreen.icons[5].setPosition(offsetX + viewWidth - GameScreen.icons[5].getWidth(), offsetY + viewHeight - GameScreen.icons[5].getHeight());
		GameScreen.icons[6] = resources.loadSprite("/buyinfo/bug_2.png");
		// Takes the same spot as icons[5] so the two can stand in for each other.
		GameScreen.icons[6].setPosition(GameScreen.icons[5].getX(), GameScreen.icons[5].getY());
		
		// Started last so the loop thread finds save data, sound and icons already set.
		try {
			MainLoop loop = new MainLoop(this);
			loop.active = false;
			new Thread(loop).start();
		}
		catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Covers icons 0 to 4 only; icons 5 and 6 keep their visibility.
	 */
	public static void setIconsVisible(boolean visible) {
		for (byte i = 0; i < 5; i++) {
			icons[i].setVisible(visible);
		}
	}

	/**
	 * A release clears action only if it still holds this key's value, so letting go of an older
	 * key does not cancel a newer press.
	 */
	private void setAction(boolean pressed, int state) {
		if (pressed) {
			action = state;
		}
		else if (action == state) {
			this.action = 0;
		}
	}

	/**
	 * Keypad digits 2, 4, 5, 6 and 8 map the same in every layout; the negative codes differ per
	 * version, and layout 3 swaps the actions of -6 and -7 compared with layout 0.
	 */
	private void handleKey(int keyCode, boolean pressed) {

		switch (version)
			{
			case 0:

				switch (keyCode)
				{
				case -3: /* FALL THRU */
				case Canvas.KEY_NUM4:
					GameScreen.leftHeld = pressed;
					setAction(pressed, Canvas.LEFT);
					break;

				case -4: /* FALL THRU */
				case Canvas.KEY_NUM6:
					GameScreen.rightHeld = pressed;
					setAction(pressed, Canvas.RIGHT);
					break;

				case -1: /* FALL THRU */
				case Canvas.KEY_NUM2:
					setAction(pressed, Canvas.UP);
					break;

				case -2: /* FALL THRU */
				case Canvas.KEY_NUM8:
					setAction(pressed, Canvas.DOWN);
					break;

				case -6:
					setAction(pressed, -6);
					break;

				case -7:
					setAction(pressed, -7);
					break;

				case -5: /* FALL THRU */
				case Canvas.KEY_NUM5:
					GameScreen.fireHeld = pressed;
					setAction(pressed, Canvas.FIRE);
					break;

				}
				break;

			case 1:

				switch (keyCode)
				{
				case -2: /* FALL THRU */
				case Canvas.KEY_NUM4:
					GameScreen.leftHeld = pressed;
					setAction(pressed, Canvas.LEFT);
					break;

				case -5: /* FALL THRU */
				case Canvas.KEY_NUM6:
					GameScreen.rightHeld = pressed;
					setAction(pressed, Canvas.RIGHT);
					break;

				case -1: /* FALL THRU */
				case Canvas.KEY_NUM2:
					setAction(pressed, Canvas.UP);
					break;

				case -6: /* FALL THRU */
				case Canvas.KEY_NUM8:
					setAction(pressed, Canvas.DOWN);
					break;

				case -22:
					setAction(pressed, -7);
					break;

				case -21:
					setAction(pressed, -6);
					break;

				case -20: /* FALL THRU */
				case Canvas.KEY_NUM5:
					GameScreen.fireHeld = pressed;
					setAction(pressed, Canvas.FIRE);
					break;

				}
				break;

			case 2:

				switch (keyCode)
				{
				case -3: /* FALL THRU */
				case Canvas.KEY_NUM4:
					GameScreen.leftHeld = pressed;
					setAction(pressed, Canvas.LEFT);
					break;

				case -4: /* FALL THRU */
				case Canvas.KEY_NUM6:
					GameScreen.rightHeld = pressed;
					setAction(pressed, Canvas.RIGHT);
					break;

				case -1: /* FALL THRU */
				case Canvas.KEY_NUM2:
					setAction(pressed, Canvas.UP);
					break;

				case -2: /* FALL THRU */
				case Canvas.KEY_NUM8:
					setAction(pressed, Canvas.DOWN);
					break;

				case -22:
					setAction(pressed, -7);
					break;

				case -21:
					setAction(pressed, -6);
					break;

				case -5: /* FALL THRU */
				case Canvas.KEY_NUM5:
					GameScreen.fireHeld = pressed;
					setAction(pressed, Canvas.FIRE);
					break;

				}
				break;

			case 3:

				switch (keyCode)
				{
				case -3: /* FALL THRU */
				case Canvas.KEY_NUM4:
					GameScreen.leftHeld = pressed;
					setAction(pressed, Canvas.LEFT);
					return;

				case -4: /* FALL THRU */
				case Canvas.KEY_NUM6:
					GameScreen.rightHeld = pressed;
					setAction(pressed, Canvas.RIGHT);
					return;

				case -1: /* FALL THRU */
				case Canvas.KEY_NUM2:
					setAction(pressed, Canvas.UP);
					return;

				case -2: /* FALL THRU */
				case Canvas.KEY_NUM8:
					setAction(pressed, Canvas.DOWN);
					return;

				case -6:
					setAction(pressed, -7);
					break;

				case -7:
					setAction(pressed, -6);
					return;

				case -5: /* FALL THRU */
				case Canvas.KEY_NUM5:
					GameScreen.fireHeld = pressed;
					setAction(pressed, Canvas.FIRE);
					return;

				}
				break;

			}
	}

	protected final void keyPressed(int code) {
		handleKey(code, true);
	}

	protected final void keyReleased(int code) {
		handleKey(code, false);
	}

	/**
	 * The last pressed key's action; it returns to 0 when that key is released or on reset.
	 */
	public final int getAction() {
		return action;
	}

	public final void reset() {
		action = 0;
	}

	/**
	 * Layout is a length prefix, then three values per item. Two items give 7 ints: {6, a0, a1,
	 * a2, b0, b1, b2}. Each element must be a byte[] of at least three; a null bag gives null.
	 */
	public static int[] flattenBag(Vector bag) {
		int[] array = null;

		if (bag != null) {
			array = new int[(bag.size() * 3) + 1];
			int offset = 0;
			array[offset++] = bag.size() * 3;

			for (byte i = 0; i < bag.size(); i++) {
				byte[] data = (byte[]) bag.elementAt(i);
				array[offset++] = data[0];
				array[offset++] = data[1];
				array[offset++] = data[2];
			}
		}
		return array;
	}

	private void loadSaveData() {
		// The "money" record must hold at least two values.
		int[] values = (saveData = new SaveManager()).load("money");
		money = values[0];
		moneyBonus = values[1];
		int[] openValues = saveData.load("open");
		// Only a stored 1 sets a flag; the record must not hold more than eight values.
		for (byte i = 0; i < openValues.length; i++) {
			if (openValues[i] == 1) {
				openFlags[i] = true;
			}
			else {
				openFlags[i] = false;
			}
		}

		// read bag
		values = saveData.load("bag");
		// Read as consecutive triples, each value cast to byte. A trailing partial triple is
		// dropped, and a null record keeps the empty bag.
		if (values != null) {
			int[] bagValues = values;
			Vector items = new Vector();
			int index = 0;
			for (index = 0; index < bagValues.length / 3; index++) {
				byte[] entry = new byte[] {
					(byte) bagValues[index * 3],
					(byte) bagValues[index * 3 + 1],
					(byte) bagValues[index * 3 + 2]
				};
				items.addElement(entry);
			}
			bag = items;
		}
	}
}
