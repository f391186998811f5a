/*
 * Runs the hero selection screen as a blocking loop of roughly 40 ms frames that ends once
 * finished is set. Each frame clears the screen, paints the table, both currency totals, eight
 * avatar cards and any open panel, then handles at most one pending key from game.action and
 * clears it. Input passes through three nested modes: the avatar grid, a yes/no panel for the
 * chosen hero (skillMode), and a tip box (buyMode) layered over that panel. Choosing yes either
 * tries to buy a locked hero, saving money and unlock flags, or, for an unlocked hero with at
 * least 100 money, fills the team slots, merges its starting items into the bag and sets
 * GameScreen.state to 4.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;

/**
 * 选择英雄状态
 */
public final class SelectScreen {

	private GameScreen game;
	private Graphics graphics;
	private Image image;
	private boolean finished;
	private long frameStart;
	private int frameTime;

	private SkillPanel menu;

	// ---- 主界面精灵 ----
	private Sprite table;            // 桌子背景
	private Sprite wordPrompt;       // "请选择"文字
	/**
	 * Index 0 is the large icon sheet used for the totals on the right edge, and index 1 the small
	 * one used in the price and tip boxes. Frame 0 marks money and frame 1 marks the bonus.
	 */
	private Sprite[] moneyIcons = new Sprite[2]; // 金钱/奖励图标
	private Sprite numberSprite;     // 数字字体
	private Sprite moneyFrame;       // 金钱框
	private Sprite avatarFrameBg;    // 头像框背景
	private Sprite[] avatars = new Sprite[8]; // 英雄头像
	private Sprite selectFrame;      // 选中框
	private Sprite lockIcon;         // 锁
	private Sprite skillBg;          // 技能面板背景
	private Sprite bgUp;             // 面板附加背景
	private Sprite skillIntroBg;     // 技能介绍背景
	private Sprite[] skillSprites = new Sprite[4]; // 技能文字/技能名/技能名/介绍图
	private Sprite isStartWord;      // "是否"文字
	private Sprite buySelect;        // 购买选择高亮
	private Sprite skillBuyTip;      // 购买提示框
	private Sprite[] buyWords = new Sprite[2]; // 购买成功/钱不够文字

	// ---- 状态 ----
	private int avatarIndex;     // 当前选中的英雄（0-7）
	private int skillIndex;      // 技能选择项（0=是,1=否）
	private int buyIndex;        // 购买选择项（0=好,1=不好）
	private boolean skillMode;   // 是否在技能模式
	private boolean buyMode;     // 是否在购买提示模式
	/**
	 * canAfford compares money with scoreTable[i][0], and enoughStat compares moneyBonus with
	 * scoreTable[i][1]. Both are set true only in the confirm branches, and resetSelection clears
	 * them together.
	 */
	private boolean canAfford;   // 英雄币是否够
	private boolean enoughStat;  // 积分是否够
	/**
	 * Counts frames while a successful purchase tip is shown.
	 */
	private int confirmTimer;    // 确认后延时

	// ---- 随机 ----
	private Random random = new Random();
	private int randomSkill;
	private boolean duplicate;
	/**
	 * A working value shared by the two digit-count helpers.
	 */
	private int digitScratch;

	public SelectScreen(GameScreen game) {
		this.game = game;
		graphics = game.graphics;
		menu = new SkillPanel(game);
		initSprites();
	}

	/**
	 * 初始化所有精灵
	 */
	private void initSprites() {
		// The table is placed first because every other sprite is positioned from it.
		table = loadSprite("/game/table.png", 1, 1);
		table.setPosition(GameScreen.offsetX, GameScreen.offsetY);

		wordPrompt = loadSprite("/select/word_plz.png", 1, 1);
		wordPrompt.setPosition(
				table.getX() + table.getWidth() - wordPrompt.getWidth() - 1,
				table.getY() + 5
		);

		moneyIcons[0] = loadSprite("/buyinfo/moneyIcon_Big.png", 1, 2);
		moneyIcons[1] = loadSprite("/buyinfo/moneyIcon_Small.png", 1, 2);
		// Frames 0 to 9 are digits, and frame 10 is the separator that paintNumberSpaced draws.
		numberSprite = loadSprite("/buyinfo/number.png", 1, 12);
		moneyFrame = loadSprite("/buyinfo/moneyFrame.png", 1, 1);

		avatarFrameBg = loadSprite("/select/avFrameBg.png", 1, 1);
		for (int i = 0; i < avatars.length; i++) {
			avatars[i] = loadSprite(
					new StringBuffer().append("/select/av").append(i + 1).append(".png").toString(),
					1, 1
			);
		}

		selectFrame = loadSprite("/select/selectFrame.png", 1, 1);
		lockIcon = loadSprite("/select/lock.png", 1, 1);
		skillBg = loadSprite("/buyinfo/skillBg.png", 1, 1);
		bgUp = loadSprite("/select/bgUp.png", 1, 1);

		// The skill panel and its attached strip are centred together on the table, and bgUp
		// overlaps the panel's right edge by 4 pixels.
		skillBg.setPosition(
				table.getX() + (table.getWidth() - (skillBg.getWidth() + bgUp.getWidth())) / 2,
				table.getY() + (table.getHeight() - skillBg.getHeight()) / 2
		);
		bgUp.setPosition(skillBg.getX() + skillBg.getWidth() - 4, skillBg.getY());

		skillIntroBg = loadSprite("/select/skill_introBg.png", 1, 1);
		skillIntroBg.setPosition(skillBg.getX() + 92, skillBg.getY() + 80);

		skillSprites[0] = loadSprite("/select/word_skill.png", 1, 1);
		skillSprites[0].setPosition(skillIntroBg.getX() + 30, skillIntroBg.getY() + 3);

		skillSprites[1] = loadSprite("/buyinfo/word_skillName_before.png", 6, 1);
		skillSprites[2] = loadSprite("/buyinfo/word_skillName_ing.png", 14, 1);
		skillSprites[3] = loadSprite("/select/intro.png", 8, 1);
		skillSprites[3].setPosition(skillBg.getX() + 32, skillBg.getY() + 9);

		isStartWord = loadSprite("/select/word_isStart.png", 2, 1);
		isStartWord.setPosition(skillBg.getX() + 7, skillBg.getY() + 10);
		// A two-by-two sheet: the top row holds plain options and the bottom row the highlighted
		// ones, as paintSelector uses them.
		buySelect = loadSprite("/buyinfo/buySelect.png", 2, 2);

		skillBuyTip = loadSprite("/buyinfo/skillBuyTip.png", 1, 1);
		skillBuyTip.setPosition(
				skillBg.getX() + (skillBg.getWidth() + bgUp.getWidth() - skillBuyTip.getWidth()) / 2,
				skillBg.getY() + (skillBg.getHeight() - skillBuyTip.getHeight()) / 2
		);

		buyWords[0] = loadSprite("/buyinfo/word_buyOK.png", 1, 1);
		buyWords[0].setPosition(skillBuyTip.getX() + 33, skillBuyTip.getY() + 26);

		buyWords[1] = loadSprite("/buyinfo/word_noMoney.png", 2, 1);
		buyWords[1].setPosition(skillBuyTip.getX() + 40, skillBuyTip.getY() + 15);
	}

	/**
	 * 主帧循环
	 */
	public final void run() {
		while (!finished) {
			frameStart = System.currentTimeMillis();

			graphics.setColor(0, 0, 0);
			// Clears a fixed 240 by 320 area before painting.
			graphics.fillRect(0, 0, 240, 320);

			paintAll();

			// 输入处理
			if (game.action != 0) {
				if (game.action == Canvas.RIGHT) {
					// →
					if (!buyMode && !skillMode) {
						// Avatars 0 to 3 form the right column and 4 to 7 the left one, so Right
						// subtracts 4 and Left adds 4. A move that would leave 0 to 7 is undone.
						avatarIndex = stepWithin(avatarIndex, -4, 0);
					}
				} else if (game.action == Canvas.LEFT) {
					// ←
					if (!buyMode && !skillMode) {
						avatarIndex = stepWithin(avatarIndex, 4, 7);
					}
				} else if (game.action == Canvas.UP) {
					// ↑
					if (buyMode) {
						buyIndex = stepWithin(buyIndex, -1, 0);
					} else if (skillMode) {
						skillIndex = stepWithin(skillIndex, -1, 0);
					} else {
						// Up and Down step through the eight avatars one at a time, so Down from 3
						// continues to 4 at the top of the left column.
						avatarIndex = stepWithin(avatarIndex, -1, 0);
					}
				} else if (game.action == Canvas.DOWN) {
					// ↓
					if (buyMode) {
						buyIndex = stepWithin(buyIndex, 1, 1);
					} else if (skillMode) {
						skillIndex = stepWithin(skillIndex, 1, 1);
					} else {
						avatarIndex = stepWithin(avatarIndex, 1, 7);
					}
				} else if (game.action == Canvas.FIRE) {
					// Fire / Enter
					if (buyMode) {
						// 购买确认
						if (buyIndex == 0) {
							// 确认购买
							if (!enoughStat) {
								// OK on a shortage tip opens the skill panel with id 0 and blocks
								// in its loop until it returns. Icons are hidden and this screen
								// is painted once before that.
								menu.skillId = 0;
								menu.loadSprites();
								GameScreen.setIconsVisible(false);
								paintAll();
								menu.runLoop();
							} else if (!canAfford) {
								menu.skillId = 0;
								menu.loadSprites();
								GameScreen.setIconsVisible(false);
								paintAll();
								menu.runLoop();
							}
							// This is also reached on a successful purchase tip, and either way it
							// returns to the grid.
							resetSelection();
						} else if (buyIndex == 1) {
							// 取消
							resetSelection();
						}
					} else if (skillMode) {
						// 技能确认
						if (skillIndex == 0) {
							// 是
							if (GameScreen.openFlags[avatarIndex]) {
								// 已购买
								if (GameScreen.money >= 100) {
									// 足够100个英雄币 → 开始游戏
									GameScreen.slots[0] = avatarIndex;
									// Slot 0 holds the chosen hero, and slots 1 to 3 get distinct
									// random heroes from 0 to 7. A draw is rejected if it matches
									// any of the four slots, including slots not yet refilled in
									// this pass.
									for (byte i = 1; i < 4; i++) {
										do {
											duplicate = false;
											// Math.abs can return Integer.MIN_VALUE, but that
											// value is divisible by 8, so the result still lies in
											// 0 to 7.
											randomSkill = Math.abs(random.nextInt()) % 8;
											for (byte j = 0; j < 4; j++) {
												if (GameScreen.slots[j] == randomSkill) {
													duplicate = true;
												}
											}
										} while (duplicate);
										GameScreen.slots[i] = randomSkill;
									}
									// 将英雄的初始物品并入背包
									for (byte k = 0; k < GameScreen.stageScripts[GameScreen.slots[0]].length; k++) {
										// The first two bytes of an item row identify it and the
										// third is a count. A bag entry with the same first two
										// bytes gains the count; otherwise a copy is appended once
										// the last entry has been checked.
										byte[] item = GameScreen.stageScripts[GameScreen.slots[0]][k];
										if (GameScreen.bag.size() != 0) {
											for (byte l = 0; l < GameScreen.bag.size(); l++) {
												byte[] entry = (byte[]) GameScreen.bag.elementAt(l);
												if (entry[0] == item[0] && entry[1] == item[1]) {
													entry[2] += item[2];
													break;
												} else if (l == GameScreen.bag.size() - 1) {
													// A new array is stored, so later count increases in
													// the bag leave the script rows unchanged.
													GameScreen.bag.addElement(
														new byte[]{item[0], item[1], item[2]});
													break;
												}
											}
										} else {
											GameScreen.bag.addElement(
												new byte[]{item[0], item[1], item[2]});
										}
									}
									// The merged bag is flattened and saved before the state
									// change ends this loop.
									GameScreen.saveData.save("bag",
										GameScreen.flattenBag(GameScreen.bag));
									GameScreen.sound.stop();
									GameScreen.state = 4; // 开始游戏
									// Setting finished ends run after this frame's flush and
									// sleep.
									finished = true;
								} else {
									// 不足100 → 显示购买提示
									enoughStat = true;
									canAfford = false;
									skillIndex = 0;
									buyMode = true;
								}
							} else {
								// 未购买 → 尝试购买
								if (GameScreen.moneyBonus >= GameScreen.scoreTable[avatarIndex][1]) {
									// Prices come from scoreTable, column 0 in money and column 1
									// in bonus. With a price of {300, 50}, money 500 and bonus 20,
									// only canAfford is set, so nothing is spent and the tip
									// reports the bonus shortage.
									enoughStat = true;
								}
								if (GameScreen.money >= GameScreen.scoreTable[avatarIndex][0]) {
									canAfford = true;
								}
								if (enoughStat && canAfford) {
									// Both currencies are charged and the hero is unlocked only
									// when both checks pass.
									GameScreen.moneyBonus -= GameScreen.scoreTable[avatarIndex][1];
									GameScreen.money -= GameScreen.scoreTable[avatarIndex][0];
									GameScreen.openFlags[avatarIndex] = true;
								}
								// 保存
								GameScreen.saveData.save("money", new int[]{
									GameScreen.money, GameScreen.moneyBonus
								});
								// Money and unlock flags are saved whether or not the purchase
								// went through, with the flags stored as 1 for unlocked and 0 for
								// locked.
								int[] flags = new int[GameScreen.openFlags.length];
								for (byte m = 0; m < flags.length; m++) {
									if (GameScreen.openFlags[m]) {
										flags[m] = 1;
									} else {
										flags[m] = 0;
									}
								}
								GameScreen.saveData.save("open", flags);
								// The tip opens in every case, and paintAll shows success or the
								// shortage based on the two flags.
								skillIndex = 0;
								buyMode = true;
							}
						} else if (skillIndex == 1) {
							// 否
							resetSelection();
						}
					} else {
						// 进入技能选择
						skillMode = true;
					}
				} else if (game.action == -6) {
					// 退出
					resetSelection();
					// Leaving clears the hero slot and hands control to state 2.
					GameScreen.slots[0] = -1;
					finished = true;
					GameScreen.state = 2;
				}
				// The key is consumed here, so each press is handled once.
				game.action = 0;
			}

			game.flushGraphics();

			// frameTime keeps its previous value when the clock has not advanced.
			if (System.currentTimeMillis() != frameStart) {
				frameTime = (int)(System.currentTimeMillis() - frameStart);
			}
			try {
				// Pads each frame to about 40 ms, so 15 ms of work sleeps 25 ms, while a frame
				// over 40 ms still sleeps 1 ms.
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

	/**
	 * 渲染全部
	 */
	private void paintAll() {
		table.paint(graphics);
		wordPrompt.paint(graphics);

		// 英雄币和奖励币框
		for (byte i = 0; i < 2; i++) {
			moneyIcons[0].setFrame(i);
			moneyIcons[0].setPosition(
					table.getX() + table.getWidth() - moneyIcons[0].getWidth(),
					table.getY() + 130 + i * 80
			);
			moneyIcons[0].paint(graphics);
			moneyFrame.setPosition(moneyIcons[0].getX(),
					moneyIcons[0].getY() + moneyIcons[0].getHeight());
			moneyFrame.paint(graphics);
			if (i == 0) {
				paintNumberSpaced(
						GameScreen.money,
						moneyFrame.getX() + 2,
						moneyFrame.getY() + 5,
						digitCountSpaced(GameScreen.money),
						numberSprite
				);
			} else {
				paintNumberSpaced(
						GameScreen.moneyBonus,
						moneyFrame.getX() + 2,
						moneyFrame.getY() + 5,
						digitCountSpaced(GameScreen.moneyBonus),
						numberSprite
				);
			}
		}

		// 英雄列表
		for (byte i = 0; i < 8; i++) {
			// Cards fill the right column first. i / 4 picks the column, which moves left by card
			// width plus 2, and i % 4 picks the row, so i = 5 is column 1, row 1.
			avatarFrameBg.setPosition(
					table.getX() + 113 - (avatarFrameBg.getWidth() + 2) * (i / 4),
					table.getY() + 3 + (avatarFrameBg.getHeight() + 2) * (i % 4)
			);
			avatarFrameBg.paint(graphics);
			avatars[i].setPosition(avatarFrameBg.getX() + 24, avatarFrameBg.getY() + 4);
			avatars[i].paint(graphics);
			// Each card shows its money price and bonus price as digits stacked vertically.
			paintNumber(GameScreen.scoreTable[i][0],
					avatarFrameBg.getX() + 14, avatarFrameBg.getY() + 30,
					digitCount(GameScreen.scoreTable[i][0]), numberSprite);
			paintNumber(GameScreen.scoreTable[i][1],
					avatarFrameBg.getX() + 3, avatarFrameBg.getY() + 35,
					digitCount(GameScreen.scoreTable[i][1]), numberSprite);
			if (!GameScreen.openFlags[i]) {
				lockIcon.setPosition(avatarFrameBg.getX() + 25, avatarFrameBg.getY());
				lockIcon.paint(graphics);
			}
		}

		// 选中框
		for (byte i = 0; i < 8; i++) {
			if (i == avatarIndex) {
				// The frame sits 2 pixels up and left of the chosen card, using the same grid
				// formula.
				selectFrame.setPosition(
						table.getX() + 113 - (avatarFrameBg.getWidth() + 2) * (i / 4) - 2,
						table.getY() + 3 + (avatarFrameBg.getHeight() + 2) * (i % 4) - 2
				);
				selectFrame.paint(graphics);
			}
		}

		// 技能/购买面板
		if (skillMode) {
			skillBg.paint(graphics);
			bgUp.paint(graphics);

			// 当前英雄
			avatars[avatarIndex].setPosition(skillBg.getX() + 88, skillBg.getY() + 7);
			avatars[avatarIndex].paint(graphics);

			skillIntroBg.paint(graphics);
			skillSprites[0].paint(graphics);

			// 技能名
			for (byte i = 0; i < GameScreen.stageScripts[avatarIndex].length; i++) {
				// Rows of type 1 use the six-frame name sheet and rows of type 2 the
				// fourteen-frame one, both indexed from the end. Both step left by the type-1
				// sheet width plus 3, so mixed rows share one spacing.
				if (GameScreen.stageScripts[avatarIndex][i][0] == 1) {
					skillSprites[1].setFrame(5 - GameScreen.stageScripts[avatarIndex][i][1]);
					skillSprites[1].setPosition(
							skillSprites[0].getX() - (skillSprites[1].getWidth() + 3) * i,
							skillSprites[0].getY() + skillSprites[0].getHeight() + 3
					);
					skillSprites[1].paint(graphics);
				} else if (GameScreen.stageScripts[avatarIndex][i][0] == 2) {
					skillSprites[2].setFrame(13 - GameScreen.stageScripts[avatarIndex][i][1]);
					skillSprites[2].setPosition(
							skillSprites[0].getX() - (skillSprites[1].getWidth() + 3) * i,
							skillSprites[0].getY() + skillSprites[0].getHeight() + 3
					);
					skillSprites[2].paint(graphics);
				}
			}

			// Intro frames run in reverse order of the avatar index.
			skillSprites[3].setFrame(7 - avatarIndex);
			skillSprites[3].paint(graphics);

			// 未购买则显示价格
			if (!GameScreen.openFlags[avatarIndex]) {
				for (byte i = 0; i < 2; i++) {
					moneyIcons[1].setFrame(i);
					moneyIcons[1].setPosition(
							skillIntroBg.getX() + 60 - i * (moneyFrame.getWidth() + 2),
							skillIntroBg.getY() + 5
					);
					moneyIcons[1].paint(graphics);
					moneyFrame.setPosition(moneyIcons[1].getX(),
							moneyIcons[1].getY() + moneyIcons[1].getHeight());
					moneyFrame.paint(graphics);
					if (i == 0) {
						paintNumberSpaced(
								GameScreen.scoreTable[avatarIndex][0],
								moneyFrame.getX() + 2,
								moneyFrame.getY() + 5,
								digitCountSpaced(GameScreen.scoreTable[avatarIndex][0]),
								numberSprite
						);
					} else if (i == 1) {
						paintNumberSpaced(
								GameScreen.scoreTable[avatarIndex][1],
								moneyFrame.getX() + 2,
								moneyFrame.getY() + 5,
								digitCountSpaced(GameScreen.scoreTable[avatarIndex][1]),
								numberSprite
						);
					}
				}
			}

			// "是/否"
			if (GameScreen.openFlags[avatarIndex]) {
				// Frame 1 is used for unlocked heroes and frame 0 otherwise, above the yes/no
				// selector.
				isStartWord.setFrame(1);
			} else {
				isStartWord.setFrame(0);
			}
			isStartWord.paint(graphics);

			paintSelector(skillIndex,
					isStartWord.getX(),
					isStartWord.getY() + isStartWord.getHeight(),
					buySelect);

			// 购买提示框
			if (buyMode) {
				skillBuyTip.paint(graphics);
				if (canAfford && enoughStat) {
					// 可以购买
					buyWords[0].paint(graphics);
					// A successful purchase tip closes itself. The check first passes when the
					// timer reaches 21, on the 22nd frame, and the timer then restarts at 0.
					if (confirmTimer++ > 20) {
						resetSelection();
						confirmTimer = 0;
					}
				} else {
					// 不足
					if (!enoughStat) {
						// A bonus shortage takes precedence over a money shortage, and the icon
						// frame matches the currency that is short.
						buyWords[1].setFrame(1);
						moneyIcons[1].setFrame(1);
					} else if (!canAfford) {
						buyWords[1].setFrame(0);
						moneyIcons[1].setFrame(0);
					}
					buyWords[1].paint(graphics);
					// The same small icon is painted twice, at two offsets inside the tip.
					moneyIcons[1].setPosition(buyWords[1].getX() + 15, buyWords[1].getY() + 25);
					moneyIcons[1].paint(graphics);
					moneyIcons[1].setPosition(buyWords[1].getX() + 1, buyWords[1].getY() + 52);
					moneyIcons[1].paint(graphics);

					// The OK/cancel selector is drawn only on a shortage tip.
					paintSelector(buyIndex,
							skillBuyTip.getX() + 7,
							skillBuyTip.getY() + 19,
							buySelect);
				}
			}
		}

		// Made visible and painted every frame, after any hide requested before the skill panel
		// ran.
		GameScreen.icons[4].setVisible(true);
		GameScreen.icons[4].paint(graphics);
	}

	/**
	 * 重置选择状态
	 */
	private void resetSelection() {
		// Returns to grid mode and clears both affordability flags. avatarIndex is kept, so the
		// cursor stays on the same hero.
		skillIndex = 0;
		skillMode = false;
		buyIndex = 0;
		buyMode = false;
		enoughStat = false;
		canAfford = false;
	}

	/**
	 * 绘制选择高亮
	 */
	private void paintSelector(int index, int x, int y, Sprite sprite) {
		// Draws two options stacked downward from y, and the option matching index uses frame i +
		// 2 from the highlighted row of the sheet.
		for (byte i = 0; i < 2; i++) {
			if (index == i) {
				sprite.setFrame(i + 2);
			} else {
				sprite.setFrame(i);
			}
			sprite.setPosition(x, y + sprite.getHeight() * i);
			sprite.paint(graphics);
		}
	}

	/**
	 * 步进范围内的索引
	 */
	private static int stepWithin(int value, int delta, int limit) {
		// Applies delta, then undoes it if the result passes limit, so the value stays put instead
		// of clamping. 2 with delta -4 and limit 0 stays 2, while 5 becomes 1. A delta of 0
		// returns the value unchanged.
		if (delta > 0) {
			value += delta;
			if (value > limit) {
				value -= delta;
			}
		} else if (delta < 0) {
			value += delta;
			if (value < limit) {
				value -= delta;
			}
		}
		return value;
	}

	/**
	 * 加载精灵
	 */
	private Sprite loadSprite(String path, int columns, int rows) {
		try {
			// Frame size is the image size divided by columns and rows. On any failure the path is
			// printed and null is returned.
			this.image = Image.createImage(path);
			Sprite s = new Sprite(this.image,
					this.image.getWidth() / columns,
					this.image.getHeight() / rows);
			return s;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("load image fail:").append(path).toString());
			return null;
		}
	}

	/** 计算数字位数（减一） */
	private byte digitCount(int value) {
		// Returns the digit count minus one, which is the top index for paintNumber's inclusive
		// loop: 7 gives 0 and 123 gives 2.
		byte count = 0;
		this.digitScratch = value;
		this.digitScratch /= 10;
		while (this.digitScratch != 0) {
			count++;
			this.digitScratch /= 10;
		}
		return count;
	}

	/** 渲染数字 */
	private void paintNumber(int value, int x, int y, byte digits, Sprite sprite) {
		// Draws the least significant digit first, at the bottom, with each higher digit one glyph
		// height above. 123 with digits 2 puts 3 at y + 2h, 2 at y + h and 1 at y.
		for (byte pos = 0; pos <= digits; pos++) {
			sprite.setFrame(value % 10);
			sprite.setPosition(x, y + (digits - pos) * sprite.getHeight());
			sprite.paint(graphics);
			value /= 10;
		}
	}

	/** 计算带千分位逗号的数字位数 */
	private byte digitCountSpaced(int value) {
		// Returns the number of digit and separator slots minus one: 1234 gives 4 (four digits
		// plus one separator) and 123 gives 2 with no separator.
		byte count = 0;
		this.digitScratch = value;
		this.digitScratch /= 10;
		while (this.digitScratch != 0) {
			count++;
			// When count reaches 2, 6 or 10 and more digits remain, an extra slot is reserved for
			// a separator.
			if ((count - 2) % 4 == 0 && this.digitScratch / 10 != 0) {
				count++;
			}
			this.digitScratch /= 10;
		}
		return count;
	}

	/** 渲染带千分位的数字 */
	private void paintNumberSpaced(int value, int x, int y, byte digits, Sprite sprite) {
		byte group = 0;
		for (byte pos = 0; pos <= digits; pos++) {
			// Separators land at positions 3, 7 and 11 counting from the least significant end,
			// matching digitCountSpaced. 1234 with digits 4 draws 4, 3, 2, separator, 1 from
			// bottom to top.
			if (pos == (byte)(3 + (group << 2))) {
				sprite.setFrame(10); // 逗号
				sprite.setPosition(x, y + (digits - pos) * sprite.getHeight());
				sprite.paint(graphics);
				group++;
			} else {
				sprite.setFrame(value % 10);
				sprite.setPosition(x, y + (digits - pos) * sprite.getHeight());
				sprite.paint(graphics);
				value /= 10;
			}
		}
	}
}
