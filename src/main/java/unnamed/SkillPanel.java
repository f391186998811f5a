/*
 * Runs a modal shop and item-picker panel on top of GameScreen, with its own loop that draws a
 * frame, handles one key action and sleeps to about 40 ms per frame until the player leaves. With
 * skillId 0 it is a shop with three tabs: tab 0 exchanges bonus currency for money, and tabs 1 and
 * 2 are priced lists whose purchases are merged into GameScreen.bag. With skillId 1 or 2 it lists
 * the bag entries of that category and returns the one picked. Bag entries are byte triples of
 * category, list index and count, and bag and money changes are written through
 * GameScreen.saveData. Callers set skillId, then call loadSprites, then runLoop; runLoop clears
 * its state and releases the sprites on exit, so loadSprites must run again before each later
 * runLoop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import main.GameScreen;

public final class SkillPanel {

	// Fields
	private GameScreen game;
	private Graphics graphics;
	private Image image;
	/**
	 * Folder prefix for every resource loaded here except the exchange result messages, which use
	 * literal paths.
	 */
	private String basePath = "/buyinfo/";
	/**
	 * Ends the runLoop frame loop; runLoop sets it back to false on exit so the same panel can be
	 * opened again.
	 */
	private boolean finished;
	private long lastFrameTime;
	/**
	 * Milliseconds the last frame took, used to pad each frame to 40 ms; it keeps its old value
	 * when a frame measures 0 ms.
	 */
	private int frameDuration;
	private MiniGame miniGame;
	/**
	 * Prices in bonus currency for tab 1, indexed by page * 4 + row; its six entries line up with
	 * the six frames of the tab 1 icon sheet.
	 */
	private short[] skillCosts = { 20, 55, 85, 20, 55, 100 };
	/**
	 * Prices in bonus currency for tab 2, indexed the same way; its fourteen entries line up with
	 * the fourteen frames of the tab 2 icon sheet.
	 */
	private short[] itemCosts = { 5, 15, 20, 5, 15, 20, 10, 25, 75, 5, 20, 10, 35, 75 };
	private Sprite panelBg;
	private Sprite arrow;
	private Sprite skillIcon;
	private Sprite frame;
	private Sprite frameSelect;
	/**
	 * Detail labels: slots 0 and 2 are loaded once in loadSprites, while slots 1, 3 and 4 are
	 * replaced by loadStateSprites whenever the category changes; category 0 never loads slot 3.
	 */
	private Sprite[] labels;
	private Sprite upgradeBg;
	private Sprite upgradeSelect;
	private Sprite numbers;
	private Sprite moneyIconBig;
	private Sprite moneyIconSmall;
	private Sprite buyTip;
	private Sprite moneyFrame;
	/**
	 * Slots 0 and 1 are the texts of the buy dialog; slot 2 is the 2 by 2 option sheet drawn by
	 * drawOptions.
	 */
	private Sprite[] buyLabels;
	private Sprite[] confirmLabels;
	private Sprite noSkillLabel;
	private Sprite changeTitle;
	private Sprite changeFrame;
	private Sprite changeArrow;
	/**
	 * Created lazily on the first frame of an exchange result, chosen by canAfford, and cleared
	 * when the result is dismissed so the next exchange loads the matching message.
	 */
	private Sprite changeResult;
	/**
	 * Offsets from the panel's corner of the three tab buttons, indexed by tab.
	 */
	private int[][] upgradePositions = { { 155, 0 }, { 155, 37 }, { 155, 110 } };
	private byte[] tmpEntry;
	private int numberBuffer;
	/**
	 * Panel mode: 0 is the shop, 1 and 2 are pickers for bag entries whose category equals this
	 * value.
	 */
	int skillId;
	/**
	 * Selected shop tab, kept in 0..2; it is also the category used for prices, icons and new bag
	 * entries.
	 */
	private byte tab;
	/**
	 * Selected slot on the current page, 0..3; -1 means the shop's focus is on the tab column, or
	 * in picker mode that no entry exists.
	 */
	private byte row;
	/**
	 * Current page of four slots; the list index of the selection is page * 4 + row, e.g. page 2
	 * row 1 is index 9.
	 */
	private byte page;
	private boolean buying;
	private boolean changing;
	/**
	 * Highlighted option in the buy dialog: 0 buys, 1 cancels.
	 */
	private byte buyChoice;
	private boolean yesSelected = true;
	/**
	 * Outcome of the latest payCost, read by the exchange result and the purchase result dialogs.
	 */
	private boolean canAfford = true;
	private byte[] hitEntry;
	/**
	 * Highlighted option in the shortage dialog; confirming 0 opens the mini-game.
	 */
	private byte changeChoice;
	private byte timer;
	/**
	 * Positions in GameScreen.bag of the entries whose category equals skillId, in bag order.
	 */
	private byte[] bagIndices;
	/**
	 * Value returned by runLoop: in picker mode the picked entry as {category, index, 1}, or null
	 * when the player backs out or has nothing to pick.
	 */
	private byte[] result;
	private boolean upgrading;
	private boolean showResult;
	/**
	 * Exchange dialog state: slot 0 is the highlighted option (0 confirms, 1 cancels, starting on
	 * cancel), slot 1 the number of units, kept in 1..49 by the input handling; each unit costs 10
	 * bonus and yields 200 money.
	 */
	private byte[] upgradeAmount = { 1, 1 };

	// Constructor
	public SkillPanel(GameScreen game) {
		this.labels = new Sprite[5];
		this.buyLabels = new Sprite[3];
		this.confirmLabels = new Sprite[2];
		this.game = game;
		// All drawing in this class goes to the screen's graphics, and each frame is shown with
		// game.flushGraphics.
		this.graphics = game.graphics;
	}

	// Setters
	public final void setSkillId(int skillId) {
		// Must be set before loadSprites, which picks the sprites and initial selection from it.
		this.skillId = skillId;
	}

	// Load sprites
	public final void loadSprites() {
		this.page = 0;
		this.panelBg = this.loadSprite(this.basePath + "skillBg.png", 1, 1);
		// Centres the 176 by 200 panel in the visible area; every other sprite is placed relative
		// to it or to the dialog background.
		this.panelBg.setPosition(GameScreen.offsetX + (GameScreen.viewWidth - 176) / 2, GameScreen.offsetY + (GameScreen.viewHeight - 200) / 2);
		this.frame = this.loadSprite(this.basePath + "skillFrame.png", 1, 1);
		this.frameSelect = this.loadSprite(this.basePath + "skillFrameSelect.png", 1, 1);
		this.arrow = this.loadSprite(this.basePath + "arrow.png", 1, 2);
		this.labels[0] = this.loadSprite(this.basePath + "word_skillItem.png", 1, 1);
		this.labels[0].setPosition(this.panelBg.getX() + 45, this.panelBg.getY() + 8);
		// Two frames: setSkillFrames shows frame 0 for category 1 and frame 1 for category 2.
		this.labels[2] = this.loadSprite(this.basePath + "word_skillTiming.png", 2, 1);
		this.labels[2].setPosition(this.labels[0].getX() + 11, this.labels[0].getY() + this.labels[0].getHeight() + 3);
		// Uses skillId as the category, so the shop opens on tab 0's sprites and each picker on
		// its own category's; labels 0 and 2 must already exist because these sprites are placed
		// relative to them.
		this.loadStateSprites(this.skillId);
		this.buyTip = this.loadSprite(this.basePath + "skillBuyTip.png", 1, 1);
		this.buyTip.setPosition(this.panelBg.getX() + (this.panelBg.getWidth() - this.buyTip.getWidth()) / 2, this.panelBg.getY() + (this.panelBg.getHeight() - this.buyTip.getHeight()) / 2);
		// Twelve frames: digits 0 to 9 share the frame number with their value, frame 10 is the
		// group separator drawn by drawGroupedNumber, and frame 11 is drawn ahead of counts.
		this.numbers = this.loadSprite(this.basePath + "number.png", 1, 12);
		// Only the shop loads its tab, money and dialog sprites; the picker branch of runLoop
		// never touches them.
		if (this.skillId == 0) {
			this.tab = 0;
			this.row = -1;
			this.upgradeBg = this.loadSprite(this.basePath + "skillUpBg.png", 1, 1);
			this.upgradeBg.setPosition(this.panelBg.getX() + this.upgradePositions[0][0], this.panelBg.getY() + this.upgradePositions[0][1]);
			// Six frames, two per tab: frame tab * 2 while focus is on the tabs, tab * 2 + 1 while
			// it is in the list.
			this.upgradeSelect = this.loadSprite(this.basePath + "skillUpSelect.png", 2, 3);
			this.moneyIconBig = this.loadSprite(this.basePath + "moneyIcon_Big.png", 1, 2);
			this.moneyIconSmall = this.loadSprite(this.basePath + "moneyIcon_Small.png", 1, 2);
			this.moneyFrame = this.loadSprite(this.basePath + "moneyFrame.png", 1, 1);
			this.buyLabels[0] = this.loadSprite(this.basePath + "word_isSure.png", 1, 1);
			this.buyLabels[0].setPosition(this.buyTip.getX() + 29, this.buyTip.getY() + 13);
			this.buyLabels[1] = this.loadSprite(this.basePath + "word_youHave.png", 1, 1);
			this.buyLabels[1].setPosition(this.buyTip.getX() + 63, this.buyTip.getY() + 39);
			this.buyLabels[2] = this.loadSprite(this.basePath + "buySelect.png", 2, 2);
			this.confirmLabels[0] = this.loadSprite(this.basePath + "word_buyOK.png", 1, 1);
			this.confirmLabels[0].setPosition(this.buyTip.getX() + 33, this.buyTip.getY() + 26);
			this.confirmLabels[1] = this.loadSprite(this.basePath + "word_noMoney.png", 2, 1);
			this.confirmLabels[1].setPosition(this.buyTip.getX() + 40, this.buyTip.getY() + 15);
			this.changeTitle = this.loadSprite(this.basePath + "changeTitle.png", 1, 1);
			this.changeTitle.setPosition(this.buyTip.getX() + 60, this.buyTip.getY() + (this.buyTip.getHeight() - this.changeTitle.getHeight()) / 2);
			this.changeFrame = this.loadSprite(this.basePath + "changeFrame.png", 1, 1);
			this.changeFrame.setPosition(this.buyTip.getX() + 40, this.buyTip.getY() + 5);
			this.changeArrow = this.loadSprite(this.basePath + "changeArrow.png", 2, 1);
		} else if (this.skillId == 1) {
			this.row = 0;
			this.noSkillLabel = this.loadSprite(this.basePath + "word_noSkill.png", 1, 1);
			this.noSkillLabel.setPosition(this.buyTip.getX() + 14, this.buyTip.getY() + 14);
			// Built once per session; runLoop's sort only swaps entries of the same category, so
			// these positions stay valid.
			this.collectBagIndices();
		} else if (this.skillId == 2) {
			this.row = 0;
			this.noSkillLabel = this.loadSprite(this.basePath + "word_noSkill.png", 1, 1);
			this.noSkillLabel.setPosition(this.buyTip.getX() + 14, this.buyTip.getY() + 14);
			this.collectBagIndices();
		}
	}

	// Main run loop
	public final byte[] runLoop() {
		// Drops any key pressed before the panel opened so it is not handled in the first frame.
		this.game.action = 0;
		if (this.skillId == 1 || this.skillId == 2) {
			// Sort bag entries of the same category by skill index
			final Vector bag = GameScreen.bag;
			// The entry at index is swapped with the first later entry of the same category and a
			// smaller list index, and index only advances when no such entry exists; other
			// categories keep their positions. For example (category, index) pairs [(1,4), (2,0),
			// (1,2)] become [(1,2), (2,0), (1,4)].
			byte index = 0;
			while (bag.size() != 0) {
				final byte[] entry = (byte[]) bag.elementAt(index);
				byte other;
				for (other = (byte) (index + 1); other < bag.size(); ++other) {
					final byte[] otherEntry = (byte[]) bag.elementAt(other);
					if (entry[1] > otherEntry[1] && entry[0] == otherEntry[0]) {
						bag.setElementAt(otherEntry, index);
						bag.setElementAt(entry, other);
						break;
					}
				}
				// Reached only when the scan found nothing to swap, so the entry at index is now
				// the smallest of its category from here on.
				if (other >= bag.size()) {
					++index;
				}
				if (index >= bag.size()) {
					break;
				}
			}
		}
		// One pass per frame: draw, read game.action once, then sleep.
		while (!this.finished) {
			this.lastFrameTime = System.currentTimeMillis();
			// Negative money is shown and stored as zero.
			if (GameScreen.money < 0) {
				GameScreen.money = 0;
			}
			if (this.skillId == 0) {
				this.panelBg.paint(this.graphics);
				this.upgradeBg.paint(this.graphics);
				for (int i = 0; i < 3; ++i) {
					if (i == this.tab) {
						this.upgradeSelect.setPosition(this.panelBg.getX() + this.upgradePositions[i][0], this.panelBg.getY() + this.upgradePositions[i][1]);
						if (this.row != -1) {
							this.upgradeSelect.setFrame((i << 1) + 1);
						} else {
							this.upgradeSelect.setFrame(i << 1);
						}
						this.upgradeSelect.paint(this.graphics);
					}
				}
				this.moneyIconBig.setFrame(0);
				this.moneyIconBig.setPosition(this.panelBg.getX() + 138, this.panelBg.getY() + 40);
				this.moneyIconBig.paint(this.graphics);
				this.moneyFrame.setPosition(this.moneyIconBig.getX(), this.moneyIconBig.getY() + this.moneyIconBig.getHeight());
				this.moneyFrame.paint(this.graphics);
				// Numbers are drawn as a vertical column of digit frames, most significant at the
				// top; the first block shows money, the second bonus currency.
				this.drawGroupedNumber(GameScreen.money, this.moneyFrame.getX() + 2, this.moneyFrame.getY() + 3, this.measureDigits(GameScreen.money), this.numbers);
				this.moneyIconBig.setFrame(1);
				this.moneyIconBig.setPosition(this.panelBg.getX() + 138, this.panelBg.getY() + 115);
				this.moneyIconBig.paint(this.graphics);
				this.moneyFrame.setPosition(this.moneyIconBig.getX(), this.moneyIconBig.getY() + this.moneyIconBig.getHeight());
				this.moneyFrame.paint(this.graphics);
				this.drawGroupedNumber(GameScreen.moneyBonus, this.moneyFrame.getX() + 2, this.moneyFrame.getY() + 3, this.measureDigits(GameScreen.moneyBonus), this.numbers);
				// Draws the slots of the current page, stopping at the last icon frame: 2 entries
				// on tab 0, 6 on tab 1 and 14 on tab 2.
				for (int i = this.page << 2; i < (this.page << 2) + 4 && i < this.skillIcon.getFrameSequenceLength(); ++i) {
					this.frame.setPosition(this.panelBg.getX() + 86, this.panelBg.getY() + 15 + (this.frame.getHeight() + 1) * (i % 4));
					this.frame.paint(this.graphics);
					this.skillIcon.setFrame(i);
					this.skillIcon.setPosition(this.frame.getX() + 15, this.frame.getY() + 5);
					this.skillIcon.paint(this.graphics);
					// Prices appear only on the two purchase tabs; tab 0 entries have no price.
					if (this.tab != 0) {
						if (this.tab == 1) {
							this.moneyIconSmall.setFrame(1);
							this.moneyIconSmall.setPosition(this.frame.getX() + 3, this.frame.getY() + 3);
							this.moneyIconSmall.paint(this.graphics);
							this.drawNumber(this.skillCosts[i], this.frame.getX() + 4, this.frame.getY() + 15, this.countDigits(this.skillCosts[i]), this.numbers);
						} else if (this.tab == 2) {
							this.moneyIconSmall.setFrame(1);
							this.moneyIconSmall.setPosition(this.frame.getX() + 4, this.frame.getY() + 3);
							this.moneyIconSmall.paint(this.graphics);
							this.drawNumber(this.itemCosts[i], this.frame.getX() + 4, this.frame.getY() + 15, this.countDigits(this.itemCosts[i]), this.numbers);
						}
					}
				}
				if (this.row != -1) {
					// The detail labels describe the highlighted entry; tab 0 has only a name and
					// a description.
					this.setSkillFrames(this.tab, (this.page << 2) + this.row);
					if (this.tab == 0) {
						this.labels[1].paint(this.graphics);
						this.labels[4].paint(this.graphics);
					} else if (this.tab == 1 || this.tab == 2) {
						this.labels[0].paint(this.graphics);
						this.labels[1].paint(this.graphics);
						this.labels[2].paint(this.graphics);
						this.labels[3].paint(this.graphics);
						this.labels[4].paint(this.graphics);
					}
				}
				if (this.row != -1) {
					// The down arrow shows while a later page exists: with 14 entries the last
					// page is (14 - 1) / 4 = 3.
					if (this.page < (this.skillIcon.getFrameSequenceLength() - 1) / 4) {
						this.arrow.setFrame(1);
						this.arrow.setPosition(this.panelBg.getX() + 102, this.panelBg.getY() + 187);
						this.arrow.paint(this.graphics);
					}
					if (this.page > 0) {
						this.arrow.setFrame(0);
						this.arrow.setPosition(this.panelBg.getX() + 102, this.panelBg.getY() + 5);
						this.arrow.paint(this.graphics);
					}
				}
				if (this.row != -1) {
					this.frameSelect.setPosition(this.panelBg.getX() + 83, this.panelBg.getY() + 14 + (this.frame.getHeight() + 1) * this.row);
					this.frameSelect.paint(this.graphics);
				}
				if (this.upgrading) {
					this.buyTip.paint(this.graphics);
					this.changeTitle.paint(this.graphics);
					this.changeFrame.paint(this.graphics);
					// The arrows show only in the directions the amount can still move, matching
					// the 1..49 range of the input handling.
					if (this.upgradeAmount[1] > 1) {
						this.changeArrow.setFrame(0);
						this.changeArrow.setPosition(this.changeFrame.getX() - this.changeArrow.getWidth() - 1, this.changeFrame.getY() + 17);
						this.changeArrow.paint(this.graphics);
					}
					if (this.upgradeAmount[1] < 49) {
						this.changeArrow.setFrame(1);
						this.changeArrow.setPosition(this.changeFrame.getX() + this.changeFrame.getWidth() + 1, this.changeFrame.getY() + 17);
						this.changeArrow.paint(this.graphics);
					}
					// Shows the bonus cost above the money gained, both derived from the unit
					// count: 5 units read 50 and 1,000, the same figures payCost uses.
					this.drawGroupedNumber(this.upgradeAmount[1] * 10, this.changeFrame.getX() + 3, this.changeFrame.getY() + 16, this.measureDigits(this.upgradeAmount[1] * 10), this.numbers);
					this.drawGroupedNumber(this.upgradeAmount[1] * 10 * 20, this.changeFrame.getX() + 3, this.changeFrame.getY() + 63, this.measureDigits(this.upgradeAmount[1] * 10 * 20), this.numbers);
					this.drawOptions(this.upgradeAmount[0], this.buyTip.getX() + 6, this.buyTip.getY() + 19, this.buyLabels[2]);
					// After confirming, the result message covers the dialog for 37 frames, about
					// 1.5 seconds, then the dialog closes and both exchange values reset to 1.
					if (this.showResult) {
						this.buyTip.paint(this.graphics);
						if (this.changeResult == null) {
							if (this.canAfford) {
								this.changeResult = this.loadSprite("/buyinfo/word_changeSucc.png", 1, 1);
							} else {
								this.changeResult = this.loadSprite("/buyinfo/word_changeFail.png", 1, 1);
							}
							this.changeResult.setPosition(this.buyTip.getX() + 34, this.buyTip.getY() + 29);
						}
						this.changeResult.paint(this.graphics);
						if (this.timer++ > 35) {
							this.showResult = false;
							this.changeResult = null;
							this.upgrading = false;
							this.upgradeAmount[0] = 1;
							this.upgradeAmount[1] = 1;
							this.timer = 0;
						}
					}
				}
				// Purchase dialog for the highlighted entry, also showing how many the bag already
				// holds.
				if (this.buying) {
					this.buyTip.paint(this.graphics);
					this.skillIcon.setFrame((this.page << 2) + this.row);
					this.skillIcon.setPosition(this.buyTip.getX() + 45, this.buyTip.getY() + 6);
					this.skillIcon.paint(this.graphics);
					this.buyLabels[0].paint(this.graphics);
					this.buyLabels[1].paint(this.graphics);
					this.drawOptions(this.buyChoice, this.buyTip.getX() + 6, this.buyTip.getY() + 19, this.buyLabels[2]);
					this.numbers.setFrame(11);
					this.numbers.setPosition(this.buyTip.getX() + 53, this.buyTip.getY() + 79);
					this.numbers.paint(this.graphics);
					// Scans the bag for an entry with this tab as category and the highlighted
					// list index; when the scan reaches the end without a match it draws 0.
					for (byte index = 0; index <= GameScreen.bag.size(); ++index) {
						if (index == GameScreen.bag.size()) {
							this.drawNumber(0, this.buyTip.getX() + 53, this.buyTip.getY() + 85, (byte) 0, this.numbers);
							break;
						}
						this.hitEntry = (byte[]) GameScreen.bag.elementAt(index);
						if (this.hitEntry[0] == this.tab && this.hitEntry[1] == (this.page << 2) + this.row) {
							this.drawNumber(this.hitEntry[2], this.buyTip.getX() + 53, this.buyTip.getY() + 85, this.countDigits(this.hitEntry[2]), this.numbers);
							break;
						}
					}
				}
				// Result of a purchase attempt, opened after payCost.
				if (this.changing) {
					this.buyTip.paint(this.graphics);
					// A successful purchase shows its message for 22 frames and then closes;
					// game.action is cleared on every such frame so key presses are ignored while
					// it shows.
					if (this.yesSelected && this.canAfford) {
						this.confirmLabels[0].paint(this.graphics);
						this.game.action = 0;
						if (this.timer++ > 20) {
							this.changing = false;
							this.changeChoice = 0;
							this.timer = 0;
							this.game.action = 0;
						}
					} else if (!this.yesSelected) {
						this.confirmLabels[1].setFrame(0);
						this.confirmLabels[1].paint(this.graphics);
						this.moneyIconSmall.setFrame(0);
						this.moneyIconSmall.setPosition(this.confirmLabels[1].getX() + 15, this.confirmLabels[1].getY() + 25);
						this.moneyIconSmall.paint(this.graphics);
						this.moneyIconSmall.setPosition(this.confirmLabels[1].getX() + 1, this.confirmLabels[1].getY() + 52);
						this.moneyIconSmall.paint(this.graphics);
						this.drawOptions(this.changeChoice, this.buyTip.getX() + 7, this.buyTip.getY() + 19, this.buyLabels[2]);
					} else if (!this.canAfford) {
						this.confirmLabels[1].setFrame(1);
						this.confirmLabels[1].paint(this.graphics);
						this.moneyIconSmall.setFrame(1);
						this.moneyIconSmall.setPosition(this.confirmLabels[1].getX() + 15, this.confirmLabels[1].getY() + 25);
						this.moneyIconSmall.paint(this.graphics);
						this.moneyIconSmall.setPosition(this.confirmLabels[1].getX() + 1, this.confirmLabels[1].getY() + 52);
						this.moneyIconSmall.paint(this.graphics);
						this.drawOptions(this.changeChoice, this.buyTip.getX() + 7, this.buyTip.getY() + 19, this.buyLabels[2]);
					}
				}
				GameScreen.icons[4].setVisible(true);
				GameScreen.icons[4].paint(this.graphics);
				if (GameScreen.state == 2) {
					GameScreen.icons[5].paint(this.graphics);
				} else {
					GameScreen.icons[6].paint(this.graphics);
				}
				// Each frame handles at most one action, with the open dialog taking priority:
				// exchange, then failed purchase, then buy, then the tab column, then the list.
				if (this.game.action != 0) {
					// LEFT and RIGHT only change the exchange amount, one unit per press within
					// 1..49.
					if (this.game.action == Canvas.RIGHT) {
						if (this.upgrading) {
							this.upgradeAmount[1] = (byte) clamp(this.upgradeAmount[1], 1, 49);
						}
					} else if (this.game.action == Canvas.LEFT) {
						if (this.upgrading) {
							this.upgradeAmount[1] = (byte) clamp(this.upgradeAmount[1], -1, 1);
						}
					} else if (this.game.action == Canvas.UP) {
						// UP and DOWN move the highlight between the two options of whichever
						// dialog is open, otherwise the tab or the list row.
						if (this.upgrading) {
							this.upgradeAmount[0] = (byte) clamp(this.upgradeAmount[0], -1, 0);
						} else if (this.changing && !this.canAfford) {
							this.changeChoice = (byte) clamp(this.changeChoice, -1, 0);
						} else if (this.buying) {
							this.buyChoice = (byte) clamp(this.buyChoice, -1, 0);
						} else if (this.row == -1) {
							--this.tab;
							// Stops at tab 0; sprites are reloaded only when the tab actually
							// changed.
							if (this.tab < 0) {
								this.tab = 0;
							} else {
								this.loadStateSprites(this.tab);
							}
						} else {
							this.moveSelection(-1, 0);
						}
					} else if (this.game.action == Canvas.DOWN) {
						if (this.upgrading) {
							this.upgradeAmount[0] = (byte) clamp(this.upgradeAmount[0], 1, 1);
						} else if (this.changing && !this.canAfford) {
							this.changeChoice = (byte) clamp(this.changeChoice, 1, 1);
						} else if (this.buying) {
							this.buyChoice = (byte) clamp(this.buyChoice, 1, 1);
						} else if (this.row == -1) {
							++this.tab;
							if (this.tab > 2) {
								this.tab = 2;
							} else {
								this.loadStateSprites(this.tab);
							}
						} else {
							// The list length is the icon frame count, so the selection cannot go
							// past the last entry.
							this.moveSelection(1, this.skillIcon.getFrameSequenceLength());
						}
					} else if (this.game.action == Canvas.FIRE) {
						if (this.upgrading) {
							// Paying happens once per result: further presses while the result
							// shows do nothing.
							if (this.upgradeAmount[0] == 0 && !this.showResult) {
								this.payCost();
								this.showResult = true;
							} else if (this.upgradeAmount[0] == 1) {
								this.upgrading = false;
							}
						} else if (this.changing && !this.canAfford) {
							// Either choice closes the dialog.
							if (this.changeChoice == 0) {
								this.openMiniGame();
							}
							this.changing = false;
							this.changeChoice = 0;
						} else if (this.buying) {
							// On success the bought entry is merged into the bag, adding 1 to the
							// count of an existing entry with the same category and index or
							// appending a new one, and the whole bag is saved; the result dialog
							// opens either way.
							if (this.buyChoice == 0) {
								this.payCost();
								if (this.canAfford) {
									final byte[] newEntry = { this.tab, (byte) ((this.page << 2) + this.row), 1 };
									if (GameScreen.bag.size() != 0) {
										for (byte index = 0; index < GameScreen.bag.size(); ++index) {
											this.tmpEntry = (byte[]) GameScreen.bag.elementAt(index);
											if (this.tmpEntry[0] == newEntry[0] && this.tmpEntry[1] == newEntry[1]) {
												this.tmpEntry[2] += newEntry[2];
												GameScreen.bag.setElementAt(this.tmpEntry, index);
												break;
											}
											// Reached on the last entry only when nothing matched,
											// so the new entry is appended once.
											if (index == GameScreen.bag.size() - 1) {
												GameScreen.bag.addElement(newEntry);
												break;
											}
										}
									} else {
										GameScreen.bag.addElement(newEntry);
									}
									GameScreen.saveData.save("bag", GameScreen.flattenBag(GameScreen.bag));
								}
								this.changing = true;
								this.buying = false;
							} else if (this.buyChoice == 1) {
								this.buying = false;
								this.buyChoice = 0;
							}
						} else if (this.row == -1) {
							// Confirming on the tab column moves focus into the list at its first
							// row.
							this.row = 0;
						} else if (this.tab == 0) {
							// On tab 0, row 0 opens the exchange dialog and row 1 the mini-game.
							if (this.row == 0) {
								this.upgrading = true;
							} else if (this.row == 1) {
								this.openMiniGame();
							}
						} else {
							this.buying = true;
						}
					} else if (this.game.action == -6) {
						if (!this.buying && !this.changing && !this.upgrading) {
							if (this.row != -1) {
								this.row = -1;
								this.page = 0;
							} else {
								this.finished = true;
							}
						} else if (this.upgrading) {
							// Closing the exchange keeps the unit count for the next opening but
							// resets the option and any pending result.
							this.upgrading = false;
							this.upgradeAmount[0] = 1;
							this.showResult = false;
							this.changeResult = null;
							this.timer = 0;
						} else if (this.buying) {
							this.buying = false;
						}
					}
					this.game.action = 0;
				}
			} else if (this.skillId == 1 || this.skillId == 2) {
				// The picker checks the live bag each frame; with no entry of this category it
				// shows the no-skill message and any key ends the loop with a null result.
				boolean noEntries = true;
				for (int index = 0; index < GameScreen.bag.size(); ++index) {
					this.tmpEntry = (byte[]) GameScreen.bag.elementAt(index);
					if (this.tmpEntry[0] == this.skillId) {
						noEntries = false;
						break;
					}
				}
				if (noEntries) {
					if (this.game.action != 0) {
						this.result = null;
						this.finished = true;
						this.game.action = 0;
					}
					this.row = -1;
				}
				this.panelBg.paint(this.graphics);
				// Each slot shows the entry's icon, taken from its list index, and its count under
				// the frame 11 marker.
				for (int i = this.page << 2; i < this.bagIndices.length && i < (this.page << 2) + 4; ++i) {
					this.tmpEntry = (byte[]) GameScreen.bag.elementAt(this.bagIndices[i]);
					this.frame.setPosition(this.panelBg.getX() + 86, this.panelBg.getY() + 15 + (this.frame.getHeight() + 1) * (i % 4));
					this.frame.paint(this.graphics);
					this.skillIcon.setFrame(this.tmpEntry[1]);
					this.skillIcon.setPosition(this.frame.getX() + 15, this.frame.getY() + 5);
					this.skillIcon.paint(this.graphics);
					this.numbers.setFrame(11);
					this.numbers.setPosition(this.frame.getX() + 4, this.frame.getY() + 8);
					this.numbers.paint(this.graphics);
					this.drawNumber(this.tmpEntry[2], this.frame.getX() + 4, this.frame.getY() + 8 + this.numbers.getHeight(), this.countDigits(this.tmpEntry[2]), this.numbers);
				}
				if (this.row != -1) {
					for (byte index = 0; index < this.bagIndices.length; ++index) {
						if (index == (this.page << 2) + this.row) {
							this.tmpEntry = (byte[]) GameScreen.bag.elementAt(this.bagIndices[index]);
							this.setSkillFrames(this.skillId, this.tmpEntry[1]);
							this.labels[0].paint(this.graphics);
							this.labels[1].paint(this.graphics);
							this.labels[2].paint(this.graphics);
							this.labels[3].paint(this.graphics);
							this.labels[4].paint(this.graphics);
						}
					}
				}
				if (this.row != -1) {
					// Paging here follows the number of filtered entries rather than icon frames.
					if (this.page < (this.bagIndices.length - 1) / 4) {
						this.arrow.setFrame(1);
						this.arrow.setPosition(this.panelBg.getX() + 102, this.panelBg.getY() + 187);
						this.arrow.paint(this.graphics);
					}
					if (this.page > 0) {
						this.arrow.setFrame(0);
						this.arrow.setPosition(this.panelBg.getX() + 102, this.panelBg.getY() + 5);
						this.arrow.paint(this.graphics);
					}
				}
				if (this.row != -1) {
					this.frameSelect.setPosition(this.panelBg.getX() + 83, this.panelBg.getY() + 14 + (this.frame.getHeight() + 1) * this.row);
					this.frameSelect.paint(this.graphics);
				}
				if (this.row == -1) {
					this.buyTip.paint(this.graphics);
					this.noSkillLabel.paint(this.graphics);
				}
				GameScreen.icons[4].setVisible(true);
				GameScreen.icons[4].paint(this.graphics);
				// Keys are ignored while there is nothing to pick, except for the exit handled
				// above.
				if (this.game.action != 0 && this.row != -1) {
					if (this.game.action == Canvas.UP) {
						this.moveSelection(-1, 0);
					} else if (this.game.action == Canvas.DOWN) {
						this.moveSelection(1, this.bagIndices.length);
					} else if (this.game.action == Canvas.FIRE && this.row != -1) {
						// Picking returns one unit of the entry as {category, index, 1}, subtracts
						// it from the bag entry, removes the entry when its count reaches 0, saves
						// the bag and ends the loop.
						this.tmpEntry = (byte[]) GameScreen.bag.elementAt(this.bagIndices[(this.page << 2) + this.row]);
						this.result = new byte[] { this.tmpEntry[0], this.tmpEntry[1], 1 };
						final byte[] used = this.result;
						this.tmpEntry = (byte[]) GameScreen.bag.elementAt(this.bagIndices[(this.page << 2) + this.row]);
						if (this.tmpEntry[0] == used[0] && this.tmpEntry[1] == used[1]) {
							this.tmpEntry[2] -= used[2];
							if (this.tmpEntry[2] <= 0) {
								GameScreen.bag.removeElementAt(this.bagIndices[(this.page << 2) + this.row]);
							} else {
								GameScreen.bag.setElementAt(this.tmpEntry, this.bagIndices[(this.page << 2) + this.row]);
							}
						}
						GameScreen.saveData.save("bag", GameScreen.flattenBag(GameScreen.bag));
						this.finished = true;
					} else if (this.game.action == -6) {
						this.finished = true;
						this.result = null;
					}
					this.game.action = 0;
				}
			}
			// Paces the loop to about 25 frames per second: a frame that took 15 ms sleeps 25 ms,
			// a frame of 40 ms or more sleeps 1 ms.
			this.game.flushGraphics();
			if (System.currentTimeMillis() != this.lastFrameTime) {
				this.frameDuration = (int) (System.currentTimeMillis() - this.lastFrameTime);
			}
			try {
				if (this.frameDuration < 40) {
					Thread.sleep(40 - this.frameDuration);
				} else {
					Thread.sleep(1L);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Resets the selection so the next session starts clean; the sprites are dropped too, so
		// loadSprites must run before runLoop is called again.
		this.upgrading = false;
		this.buying = false;
		this.changing = false;
		this.tab = 0;
		this.row = -1;
		this.buyChoice = 0;
		this.changeChoice = 0;
		this.page = 0;
		this.finished = false;

		this.panelBg = null;
		this.arrow = null;
		this.skillIcon = null;
		this.frame = null;
		this.frameSelect = null;
		this.labels[0] = null;
		this.labels[1] = null;
		this.labels[2] = null;
		this.labels[3] = null;
		this.labels[4] = null;
		this.upgradeBg = null;
		this.upgradeSelect = null;
		this.numbers = null;
		this.moneyIconBig = null;
		this.moneyIconSmall = null;
		this.buyTip = null;
		this.buyLabels[0] = null;
		this.buyLabels[1] = null;
		this.buyLabels[2] = null;
		this.confirmLabels[0] = null;
		this.confirmLabels[1] = null;
		this.moneyFrame = null;
		this.noSkillLabel = null;
		GameScreen.setIconsVisible(true);
		return this.result;
	}

	// Collect bag indices for the current skill
	private void collectBagIndices() {
		// Two passes: first records matching positions in a buffer as long as the bag, then copies
		// just the matches; bag categories [1, 2, 1] with skillId 1 give {0, 2}.
		byte count = 0;
		final byte[] matches = new byte[GameScreen.bag.size()];
		for (byte index = 0; index < GameScreen.bag.size(); ++index) {
			this.tmpEntry = (byte[]) GameScreen.bag.elementAt(index);
			if (this.tmpEntry[0] == this.skillId) {
				matches[count] = index;
				++count;
			}
		}
		this.bagIndices = new byte[count];
		for (byte index = 0; index < this.bagIndices.length; ++index) {
			this.bagIndices[index] = matches[index];
		}
	}

	// Draw option choices
	private void drawOptions(final int selected, final int x, final int y, final Sprite sprite) {
		// Draws two options stacked by the sprite's frame height; frames 0 and 1 are the plain
		// options and frames 2 and 3 their highlighted forms, so the selected option uses its
		// frame plus 2.
		for (byte option = 0; option < 2; ++option) {
			if (selected == option) {
				sprite.setFrame(option + 2);
			} else {
				sprite.setFrame(option);
			}
			sprite.setPosition(x, y + sprite.getHeight() * option);
			sprite.paint(this.graphics);
		}
	}

	// Deduct purchase cost
	private void payCost() {
		// Spends bonus currency only when there is enough, then saves both balances; on shortage
		// nothing changes and canAfford becomes false. On tab 0 the cost is units * 10 and the
		// gain units * 200 money, e.g. 3 units trade 30 bonus for 600 money.
		if (this.tab == 0) {
			if (GameScreen.moneyBonus >= this.upgradeAmount[1] * 10) {
				GameScreen.moneyBonus -= this.upgradeAmount[1] * 10;
				GameScreen.money += this.upgradeAmount[1] * 10 * 20;
				GameScreen.saveData.save("money", new int[] { GameScreen.money, GameScreen.moneyBonus });
				this.canAfford = true;
			} else {
				this.canAfford = false;
			}
		} else if (this.tab == 1) {
			// Tab prices are looked up by the absolute list index page * 4 + row.
			if (GameScreen.moneyBonus >= this.skillCosts[(this.page << 2) + this.row]) {
				GameScreen.moneyBonus -= this.skillCosts[(this.page << 2) + this.row];
				GameScreen.saveData.save("money", new int[] { GameScreen.money, GameScreen.moneyBonus });
				this.canAfford = true;
			} else {
				this.canAfford = false;
			}
		} else if (this.tab == 2) {
			if (GameScreen.moneyBonus >= this.itemCosts[(this.page << 2) + this.row]) {
				GameScreen.moneyBonus -= this.itemCosts[(this.page << 2) + this.row];
				GameScreen.saveData.save("money", new int[] { GameScreen.money, GameScreen.moneyBonus });
				this.canAfford = true;
			} else {
				this.canAfford = false;
			}
		}
	}

	// Set skill label frames
	private void setSkillFrames(final int category, final int skill) {
		// Picks frames of the detail labels for one entry; labels must already hold the sprites of
		// the same category loaded by loadStateSprites.
		if (category == 0) {
			if (skill == 0) {
				this.labels[1].setFrame(0);
				this.labels[4].setFrame(0);
			} else if (skill == 1) {
				this.labels[1].setFrame(1);
				this.labels[4].setFrame(1);
			}
		} else if (category == 1) {
			// Name frames run in reverse list order, e.g. entry 0 shows frame 5; labels[3] shows
			// frame 10 for entries 0 to 2 and 9 for entries 3 to 5.
			this.labels[1].setFrame(5 - skill);
			this.labels[2].setFrame(0);
			if (skill < 3) {
				this.labels[3].setFrame(10);
			} else {
				this.labels[3].setFrame(9);
			}
			this.labels[4].setFrame(skill);
		} else if (category == 2) {
			// Names again run in reverse, e.g. entry 0 shows frame 13; labels[3] takes its frame
			// from GameScreen.enemyData[2][skill] minus 1, and labels[4] steps down one frame per
			// group: entries 0 to 2 use 7, 3 to 5 use 6, 6 to 8 use 5, and 9 through 13 use 4 down
			// to 0.
			this.labels[1].setFrame(13 - skill);
			this.labels[2].setFrame(1);
			this.labels[3].setFrame(GameScreen.enemyData[category][skill] - 1);
			if (skill < 3) {
				this.labels[4].setFrame(7);
			} else if (skill < 6) {
				this.labels[4].setFrame(6);
			} else if (skill < 9) {
				this.labels[4].setFrame(5);
			} else if (skill == 9) {
				this.labels[4].setFrame(4);
			} else if (skill == 10) {
				this.labels[4].setFrame(3);
			} else if (skill == 11) {
				this.labels[4].setFrame(2);
			} else if (skill == 12) {
				this.labels[4].setFrame(1);
			} else if (skill == 13) {
				this.labels[4].setFrame(0);
			}
		}
	}

	// Load state-dependent sprites
	private void loadStateSprites(final int category) {
		// Each category loads a new icon sheet whose horizontal frame count sets the list length
		// (2, 6 or 14) and the matching label sheets; sprites are replaced, not reused, on each
		// tab switch.
		if (category == 0) {
			this.skillIcon = this.loadSprite(this.basePath + "icon_change.png", 2, 1);
			this.labels[1] = this.loadSprite(this.basePath + "word_moneyName.png", 2, 1);
			this.labels[1].setPosition(this.labels[0].getX() + 23, this.labels[0].getY());
			this.labels[4] = this.loadSprite(this.basePath + "word_moneyExp.png", 2, 1);
			this.labels[4].setPosition(this.panelBg.getX() + 28, this.panelBg.getY() + 8);
		} else if (category == 1) {
			this.skillIcon = this.loadSprite(this.basePath + "icon_before.png", 6, 1);
			this.labels[1] = this.loadSprite(this.basePath + "word_skillName_before.png", 6, 1);
			this.labels[1].setPosition(this.labels[0].getX() + 23, this.labels[0].getY() + this.labels[0].getHeight() + 2);
			this.labels[3] = this.loadSprite(this.basePath + "word_skillTimes.png", 11, 1);
			// Placed to the left of labels[2], offset by labels[2]'s own frame width plus 2
			// pixels.
			this.labels[3].setPosition(this.labels[2].getX() - this.labels[2].getWidth() - 2, this.labels[2].getY());
			this.labels[4] = this.loadSprite(this.basePath + "word_skillExp_before.png", 6, 1);
			this.labels[4].setPosition(this.panelBg.getX() + 8, this.panelBg.getY() + 8);
		} else if (category == 2) {
			this.skillIcon = this.loadSprite(this.basePath + "icon_ing.png", 14, 1);
			this.labels[1] = this.loadSprite(this.basePath + "word_skillName_ing.png", 14, 1);
			this.labels[1].setPosition(this.labels[0].getX() + 23, this.labels[0].getY() + this.labels[0].getHeight() + 2);
			this.labels[3] = this.loadSprite(this.basePath + "word_skillTimes.png", 11, 1);
			this.labels[3].setPosition(this.labels[2].getX() - this.labels[2].getWidth() - 2, this.labels[2].getY());
			this.labels[4] = this.loadSprite(this.basePath + "word_skillExp_ing.png", 8, 1);
			this.labels[4].setPosition(this.panelBg.getX() + 8, this.panelBg.getY() + 8);
		}
	}

	// Clamp a value within bounds after adding a delta
	private static int clamp(int value, final int delta, final int limit) {
		// Adds delta and then holds the result at limit in the direction of the step: clamp(49, 1,
		// 49) stays 49 and clamp(1, -1, 1) stays 1; a zero delta returns value unchanged.
		if (delta > 0) {
			if ((value += delta) > limit) {
				value = limit;
			}
		} else if (delta < 0) {
			if ((value += delta) < limit) {
				value = limit;
			}
		}
		return value;
	}

	// Move row selection
	private void moveSelection(final int step, final int limit) {
		// Moves one slot down when the absolute index stays below limit, turning to the next page
		// after row 3; e.g. page 0 row 3 with 6 entries goes to page 1 row 0, while the last entry
		// stays put.
		if (step > 0) {
			if ((this.page << 2) + this.row + step < limit) {
				if (this.row + step < 4) {
					this.row += step;
				} else {
					++this.page;
					this.row = 0;
				}
			}
		} else if (step < 0 && (this.page << 2) + this.row + step >= limit) {
			if (this.row + step >= 0) {
				this.row += step;
			} else {
				--this.page;
				this.row = 3;
			}
		}
	}

	// Load a sprite from resources
	private Sprite loadSprite(final String path, final int columns, final int rows) {
		// The sheet is cut into equal frames by dividing the image size by the given column and
		// row counts; on any exception it prints the path and returns null.
		try {
			this.image = Image.createImage(path);
			return new Sprite(this.image, this.image.getWidth() / columns, this.image.getHeight() / rows);
		} catch (Exception ex) {
			System.out.println("load image fail:" + path);
			return null;
		}
	}

	// Number of digits minus one
	private byte countDigits(int numberBuffer) {
		// Returns the digit count minus one, the index of the top digit for drawNumber: 0 and 7
		// give 0, 75 gives 1, 100 gives 2.
		byte count = 0;
		this.numberBuffer = numberBuffer;
		this.numberBuffer /= 10;
		while (this.numberBuffer != 0) {
			++count;
			this.numberBuffer /= 10;
		}
		return count;
	}

	// Draw a number sprite
	private void drawNumber(int value, final int x, final int y, final byte lastDigit, final Sprite sprite) {
		// Draws lastDigit + 1 digits from the least significant upward, each one frame height
		// above the previous, so 75 with lastDigit 1 puts 7 at y and 5 one row below; extra
		// positions beyond the value draw 0.
		byte digit = 0;
		while (digit <= lastDigit) {
			sprite.setFrame(value % 10);
			sprite.setPosition(x, y + (lastDigit - digit) * sprite.getHeight());
			sprite.paint(this.graphics);
			value /= 10;
			++digit;
		}
	}

	// Highest digit position, counting group separators
	private byte measureDigits(int numberBuffer) {
		// Like countDigits but also reserves a separator slot after every third digit when more
		// digits follow: 123 gives 2, 1234 gives 4 (slots 4, 3, 2, separator, 1), and separators
		// fall at slots 3, 7 and 11 as drawGroupedNumber expects.
		byte count = 0;
		this.numberBuffer = numberBuffer;
		this.numberBuffer /= 10;
		while (this.numberBuffer != 0) {
			++count;
			if ((count - 2) % 4 == 0 && this.numberBuffer / 10 != 0) {
				++count;
			}
			this.numberBuffer /= 10;
		}
		return count;
	}

	// Draw a grouped number with separators
	private void drawGroupedNumber(int value, final int x, final int y, final byte lastDigit, final Sprite sprite) {
		// Walks the slots from the bottom: slots 3, 7, 11 and so on draw separator frame 10
		// without consuming a digit, the others draw the next digit; 1234 with lastDigit 4 reads
		// 1, separator, 2, 3, 4 from the top.
		byte groups = 0;
		byte position = 0;
		while (position <= lastDigit) {
			if (position == (byte) (3 + (groups << 2))) {
				sprite.setFrame(10);
				sprite.setPosition(x, y + (lastDigit - position) * sprite.getHeight());
				sprite.paint(this.graphics);
				++groups;
			} else {
				sprite.setFrame(value % 10);
				sprite.setPosition(x, y + (lastDigit - position) * sprite.getHeight());
				sprite.paint(this.graphics);
				value /= 10;
			}
			++position;
		}
	}

	// Open the minigame for bonus money
	private void openMiniGame() {
		// Offered only while bonus currency is at most 9000; any result other than -1 is added to
		// the bonus and both balances are saved.
		if (GameScreen.moneyBonus <= 9000) {
			this.miniGame = new MiniGame(this.graphics, this.game, this.game);
			this.miniGame.play();
			if (this.miniGame.getResult() != -1) {
				GameScreen.moneyBonus += this.miniGame.getResult();
				GameScreen.saveData.save("money", new int[] { GameScreen.money, GameScreen.moneyBonus });
			}
			this.miniGame = null;
		}
	}
}
