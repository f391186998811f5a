/*
 * Runs the bonus-point shop: OperatorFactory gives a carrier operator whose getOperatorNames
 * yields the operator id in [0] and the phone number in [1], and three billing items are listed
 * with one selected. Each loop frame clears, paints the list and number, flushes, reads one key
 * action from the Resettable, then sleeps to about 40 ms. FIRE sends the selected item's order
 * through queryWithParams, and only a reply containing PAID sets the result to the item's amount.
 * Every exit that shows a message waits for a key in outcome before play returns.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import main.GameScreen;

/**
 * 購買獎勵點數：找出電信業者與用戶門號，列出計費項目，透過業者的計費網頁購買
 */
public final class MiniGame {

	/**
	 * The reply of a purchase that went through; any other reply is unpaid.
	 */
	private static final String PAID = "<paid>1</paid>";

	private Graphics graphics;
	private GameCanvas canvas;
	private Resettable keys;
	private boolean finished;
	private long frameStart;
	private int frameTime;
	/**
	 * Stays -1 unless buy gets a paid reply, then holds the item's amount.
	 */
	private int result = -1;
	/**
	 * Index into items; the UP and DOWN checks keep it within 0 to items.length - 1.
	 */
	private int selected;

	/**
	 * 計費項目：標籤依序為業者 1、5、2、12
	 */
	private BillingItem[] items;

	public MiniGame(Graphics graphics, GameCanvas canvas, Resettable keys) {
		this.graphics = graphics;
		this.canvas = canvas;
		this.keys = keys;
	}

	/**
	 * Blocks until the player leaves or a purchase has been shown.
	 */
	public final void play() {
		// Clears any key still recorded so it is not read as a choice in the first frame.
		keys.reset();
		show("連線中...");
		CarrierOperator operator = null;
		String[] names = null;
		try {
			// Any exception here leaves names null, which ends in the error outcome below.
			operator = new OperatorFactory().createOperator();
			if (operator != null) {
				names = operator.getOperatorNames();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Covers both a null operator and a failed name lookup; play then returns with result
		// still -1.
		if (names == null) {
			outcome("無法取得電信業者");
			return;
		}
		// parseInt sits outside the try, so names[0] must be a decimal integer here.
		int operatorId = Integer.parseInt(names[0]);
		// The item at index 0 is the one bought when FIRE is pressed with no move; getLabel picks
		// the label by operatorId.
		items = new BillingItem[] {
			new BillingItem(3, new String[] { "100點 30元", "100點 30元", "100點 30元", "100點 30元" }, 100, 1, "bonus100", null),
			new BillingItem(3, new String[] { "300點 80元", "300點 80元", "300點 80元", "300點 80元" }, 300, 2, "bonus300", null),
			new BillingItem(3, new String[] { "500點 120元", "500點 120元", "500點 120元", "500點 120元" }, 500, 3, "bonus500", null)
		};
		while (!finished) {
			frameStart = System.currentTimeMillis();
			clear();
			for (int i = 0; i < items.length; i++) {
				// Rows sit 40 px apart from 60 below the view top: item 2 is at offsetY + 140.
				int y = GameScreen.offsetY + 60 + i * 40;
				if (items[i].selectSprite != null) {
					// Frame 1 marks the selected row, frame 0 the others.
					items[i].selectSprite.setFrame(i == selected ? 1 : 0);
					items[i].selectSprite.setPosition(GameScreen.offsetX + 20, y);
					items[i].selectSprite.paint(graphics);
				}
				if (items[i].textSprite != null) {
					items[i].textSprite.setPosition(GameScreen.offsetX + 24, y + 4);
					items[i].textSprite.paint(graphics);
				}
				graphics.setColor(255, 255, 255);
				// The text and its "> " marker are drawn even when an item has no sprites.
				graphics.drawString((i == selected ? "> " : "  ") + items[i].getLabel(operatorId), GameScreen.offsetX + 30, y + 10, 0);
			}
			graphics.drawString("門號 " + names[1], GameScreen.offsetX + 20, GameScreen.offsetY + 30, 0);
			canvas.flushGraphics();
			int action = keys.getAction();
			if (action != 0) {
				// Reset after each handled action so one press moves or buys only once.
				keys.reset();
				if (action == Canvas.UP && selected > 0) {
					selected--;
				} else if (action == Canvas.DOWN && selected < items.length - 1) {
					selected++;
				} else if (action == Canvas.FIRE) {
					// buy shows its outcome and waits for a key, so play ends here without another
					// frame.
					buy(operator, names, items[selected]);
					return;
				} else if (action == -6) {
					finished = true;
				}
			}
			sleep();
		}
	}

	private void buy(CarrierOperator operator, String[] names, BillingItem item) {
		show("購買中...");
		String reply = null;
		try {
			// The order goes as a string, then the operator id and number; an exception leaves
			// reply null and counts as unpaid.
			reply = operator.queryWithParams(String.valueOf(item.order), names[0], names[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// PAID may sit anywhere in the reply, so the check is indexOf, not equality.
		if (reply != null && reply.indexOf(PAID) >= 0) {
			result = item.amount;
			outcome("購買成功 +" + item.amount);
		} else {
			outcome("未完成付款");
		}
	}

	/**
	 * Shows the outcome until a key is pressed.
	 */
	private void outcome(String text) {
		// Reset first so a key pressed before the message does not close it at once.
		keys.reset();
		while (keys.getAction() == 0) {
			frameStart = System.currentTimeMillis();
			show(text);
			sleep();
		}
		// Reset again so the closing key does not reach whatever runs next.
		keys.reset();
	}

	private void show(String text) {
		clear();
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, GameScreen.offsetX + 20, GameScreen.offsetY + GameScreen.viewHeight / 2, 0);
		canvas.flushGraphics();
	}

	private void clear() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	private void sleep() {
		// frameStart is set by the caller at frame start; 15 ms of work gives a 25 ms sleep, and
		// an overlong frame still sleeps 1 ms.
		frameTime = (int) (System.currentTimeMillis() - frameStart);
		try {
			if (frameTime < 40) {
				Thread.sleep(40 - frameTime);
			} else {
				Thread.sleep(1L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The points bought, -1 when nothing was bought.
	 */
	public final int getResult() {
		return result;
	}
}
