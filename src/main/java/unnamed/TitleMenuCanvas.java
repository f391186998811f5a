/*
 * Runs the title menu as a state machine: runLoop loads the sprites, starts the menu music, then
 * repeats update, draw for the current state, flush and a 30 ms sleep until finished is set.
 * States used are 0 (start), 1 (main menu), 2 (settings menu), 20 (volume), 21 (game info), 22
 * (scrolling end images), 23 (more-games yes/no), 25 (open browser), 26 (not-enough-money tip),
 * and 10, 11 and 14, which hand off to GameScreen or quit. Changes of state usually go through a
 * black column fade (transitioning) and then a split wipe (wipingDown), which share wipeOffset.
 * Key input is read from game.action and reset to 0 once handled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;
import main.Midlet;

/**
 * 標題選單畫面
 */
public final class TitleMenuCanvas extends GameCanvas {

	/**
	 * 遊戲參考
	 */
	private GameScreen game;

	/**
	 * 圖形工具
	 */
	private Graphics graphics;

	/**
	 * 選單已結束
	 */
	private boolean finished;

	/**
	 * 每個畫面的執行緒延遲
	 */
	private int frameDelay;

	/**
	 * 將選單清除到下方
	 */
	private boolean wipingDown;

	/**
	 * 進行過渡效果
	 */
	private boolean transitioning;

	/**
	 * 選單背景
	 */
	private Sprite countTable;

	/**
	 * 選單框
	 */
	private Sprite menuBg;

	/**
	 * 主頁選單objects
	 */
	private Sprite[] mainMenuSprites;

	/**
	 * 選擇的選單
	 */
	private int selectedIndex;

	/**
	 * 音量物件
	 */
	private Sprite volumeIcon;

	/**
	 * 音量物件
	 */
	private Sprite volumeBar;
	

	/**
	  * 顯示技能設定Panel
	  */
	 private SkillPanel shop; 

	/**
	 * 更多遊戲物件
	 */
	private Sprite moreGame;

	/**
	 * yesno選單
	 */
	private Sprite yesNo;
	/**
	 * 選擇選單程式物件的YES
	 */
	private boolean yesSelected;

	/**
	 * 遊戲介紹圖片
	 */
	private Sprite gameInfo;

	/**
	 * 是否有存檔資料（沒有時跳過第二個選項）
	 */
	private boolean skipIndexOne;

	/**
	 * 擦去選單的位置
	 */
	private int wipeOffset;

	/**
	 * 目前選單的狀態
	 */
	private int state;

	/**
	 * 下一個選單狀態
	 */
	private int nextState;

	/**
	 * 結束按鈕的位置
	 */
	private int endButtonX;
	/**
	 * 結束按鈕
	 */
	private Sprite endButton1;

	/**
	 * 焦點結束按鈕
	 */
	private Sprite endButton2;

	/**
	 * 購買技能時顯示文字
	 */
	private Sprite skillBuyTip;
	/**
	 * 顯示技能無法購買時的錢數不夠的訊息
	 */
	private Sprite noMoneyTip;

	/**
	 * 計算顯示的置中支援的水平位置
	 */
	private int originX;

	/**
	 * 計算顯示的置中支援的垂直位置
	 */
	private int originY;

	/**
	 * 計算顯示的置中支援的面積
	 */
	private int areaWidth;
	/**
	 * 計算顯示的置中支援的面積
	 */
	private int areaHeight;

	/**
	 * Passing false to GameCanvas keeps key events delivered; drawing uses the game's Graphics and
	 * is shown through game.flushGraphics, not this canvas's own buffer.
	 */
	public TitleMenuCanvas(GameScreen game) {
		super(false);
		this.game = game;
		graphics = this.game.graphics;
		setFullScreenMode(true);
	}

	/**
	 * 設置初始值
	 */
	public final void runLoop() {

		// 每個掃描週期的延遲時間
		frameDelay = 30;

		// 初始的選單狀態
		state = 0;

		// 擦去效果的位置
		wipeOffset = 0;

		// 初始所選選單
		selectedIndex = 0;

		// 設定原點位置和區域大小
		originX = GameScreen.offsetX;
		originY = GameScreen.offsetY;
		areaWidth = GameScreen.viewWidth;
		areaHeight = GameScreen.viewHeight;

		// 是否有存檔資料
		skipIndexOne = GameScreen.saveData.isOpenFlagSet();

		// 載入背景
		countTable = game.resources.loadSprite("/count/count_table.png");

		// Set position
		countTable.setPosition(originX, originY);

		// Load menu bg sprite
		menuBg = game.resources.loadSprite("/menu/menu_bg.png");

		// Set position
		menuBg.setPosition(originX + (countTable.getWidth() - menuBg.getWidth()) / 2,
				originY + (countTable.getHeight() - menuBg.getHeight()) / 2);

		// Load main menu objects
		mainMenuSprites = new Sprite[2];
		// The frame sequence is reversed, so setFrame(i) shows image frame 9 - i; plain items 0 to
		// 4 show image frames 9 to 5 and highlighted ones (i + 5) show 4 to 0, e.g. selected item
		// 2 uses setFrame(7), image frame 2.
		mainMenuSprites[0] = game.resources.loadSpriteSheet("/titlemenu/menu_main1.png", 10, 1);
		mainMenuSprites[0].setFrameSequence(new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0});
		// Same reversal for the 8-frame settings sheet: plain items use frames 0 to 3 and
		// highlighted ones use i + 4.
		mainMenuSprites[1] = game.resources.loadSpriteSheet("/titlemenu/menu_main2.png", 8, 1);
		mainMenuSprites[1].setFrameSequence(new int[] {7, 6, 5, 4, 3, 2, 1, 0});
		
		// 音量物件和幫助
		
		shop = new SkillPanel(game);
		
		volumeIcon = game.resources.loadSprite("/menu/volume.png");
		volumeIcon.setPosition(originX + (countTable.getWidth() - volumeIcon.getWidth()) / 2,
				originY + (countTable.getHeight() - volumeIcon.getHeight()) / 2);
		volumeBar = game.resources.loadSpriteSheet("/menu/volume_bar.png", 1, 6);

		// 場景資訊
		gameInfo = game.resources.loadSprite("/titlemenu/game_info_1.png");
		gameInfo.setPosition(originX + (countTable.getWidth() - gameInfo.getWidth()) / 2,
				originY + (countTable.getHeight() - gameInfo.getHeight()) / 2);

		// 結束按鈕
		// Set position
		endButton1 = game.resources.loadSprite("/titlemenu/end1.png");
		// The end image starts one width to the left of the drawing area, and update moves it 2
		// pixels right per frame while state is 22.
		endButtonX = originX - endButton1.getWidth();
		endButton1.setPosition(endButtonX, originY + (countTable.getHeight() - endButton1.getHeight()) / 2);
		endButton2 = game.resources.loadSprite("/titlemenu/end2.png");
		// The second end image sits directly to the left of the first, centered on it vertically.
		endButton2.setPosition(endButton1.getX() - endButton2.getWidth(),
				endButton1.getY() + (endButton1.getHeight() - endButton2.getHeight()) / 2);

		// 更多遊戲物件與yesno物件
		// Load more game object
		moreGame = game.resources.loadSprite("/titlemenu/moregame.png");
		// Load yes/no object
		yesNo = game.resources.loadSpriteSheet("/titlemenu/yesno.png", 2, 2);
		// Set position
		moreGame.setPosition(originX + (countTable.getWidth() - moreGame.getWidth()) / 2 + 15,
				originY + (areaHeight - moreGame.getHeight()) / 2);

		// 主菜單音樂
		GameScreen.sound.play("/sound/menu.mid", "audio/midi", -1, true);

		// 主loop
		while (!finished) {

			// Update
			update();

			// 如果有計數表，則請塗上
			if (countTable != null) {

				// 塗上計數表
				countTable.paint(graphics);

				// 如果狀態是“遊戲資訊”，繪製資訊
				if (state == 21)
					gameInfo.paint(graphics);
				// 否則，如果狀態是22，則繪製結束圖片
				else if (state == 22) {
					// Both end images are re-placed every frame because update changes endButtonX.
					endButton1.setPosition(endButtonX, endButton1.getY());
					endButton1.paint(graphics);
					endButton2.setPosition(endButton1.getX() - endButton2.getWidth(),
							endButton1.getY() + (endButton1.getHeight() - endButton2.getHeight()) / 2);
					endButton2.paint(graphics);
				}

				// else if state為“更多遊戲”，繪製更多遊戲的程式物件
				else if (state == 23) {
					moreGame.paint(graphics);

					// The two yes/no slots swap frames on yesSelected: when it is true the lower
					// slot (y + 52) shows frame 0 and the upper slot (y + 16) shows frame 3; when
					// false they show 2 and 1.
					if (this.yesSelected) {
						yesNo.setFrame(0);
					} else {
						yesNo.setFrame(2);
					}
					yesNo.setPosition(moreGame.getX() - 30, moreGame.getY() + 52);
					yesNo.paint(graphics);

					if (this.yesSelected) {
						yesNo.setFrame(3);
					} else {
						yesNo.setFrame(1);
					}
					yesNo.setPosition(moreGame.getX() - 30, moreGame.getY() + 16);
					yesNo.paint(graphics);

				}
				// else, draw the menu bg
				else
					menuBg.paint(graphics);

				// if state are 1, 2, 20, draw main menu objects
				if ((state == 1) || (state == 2) || (state == 20)) {
					// 繪製主菜單
					if (state == 1) {

						// Items are laid out right to left at x = menuBg.x + 108 - i * (width +
						// 2), so item 0 is the rightmost, which is why RIGHT lowers selectedIndex.
						for (int i = 0; i < 5; i++) {
							if (i == selectedIndex)
								mainMenuSprites[0].setFrame(i + 5);
							else
								mainMenuSprites[0].setFrame(i);
							mainMenuSprites[0].setPosition(
									menuBg.getX() + 108 - i * (mainMenuSprites[0].getWidth() + 2), menuBg.getY() + 30);
							mainMenuSprites[0].paint(graphics);
						}
					}
					// 繪製幫助菜單
					else if (state == 2) {

						for (int i = 0; i < 4; i++) {
							if (i == selectedIndex)
								mainMenuSprites[1].setFrame(i + 4);
							else
								mainMenuSprites[1].setFrame(i);
							mainMenuSprites[1].setPosition(
									menuBg.getX() + 100 - i * (mainMenuSprites[1].getWidth() + 2), menuBg.getY() + 30);
							mainMenuSprites[1].paint(graphics);
						}
					}
				}

				// 如果音量狀態，繪製音量設定
				if (state == 20) {
					volumeIcon.paint(graphics);
					// Draws volumeStep + 1 bar segments stacked downward; for example step 2 draws
					// frames 0, 1 and 2 at 40, 40 + h and 40 + 2h below the icon.
					for (int i = 0; i <= GameScreen.sound.volumeStep; i++) {
						volumeBar.setFrame(i);
						volumeBar.setPosition(volumeIcon.getX() + 4, volumeIcon.getY() + 40 + i * volumeBar.getHeight());
						volumeBar.paint(graphics);
					}
				}
				
				//顯示錢數不夠的說明對話
				if (state == 26) {
					// Load dialog
					if (skillBuyTip == null) {
						// The tip sprites are loaded the first time state 26 is drawn and kept for
						// later visits.
						skillBuyTip = game.resources.loadSprite("/buyinfo/skillBuyTip.png");
						skillBuyTip.setPosition(originX + (areaWidth - skillBuyTip.getWidth()) / 2, originY + (areaHeight - skillBuyTip.getHeight()) / 2);
						noMoneyTip = game.resources.loadSprite("/buyinfo/word_noMoneyTip.png");
						noMoneyTip.setPosition(skillBuyTip.getX() + 10,skillBuyTip.getY() + 9);
					}

					skillBuyTip.paint(graphics);
					noMoneyTip.paint(graphics);

					// 任一按鍵返回主選單
					if (game.action != 0) {
						transitioning = true;
						nextState = 1;
						game.action = 0;
					}
				}

				// 如果過渡效果，繪製過渡效果
				if (transitioning) {
					// Eleven columns, each a tenth of the screen wide, grow with wipeOffset to
					// (w/10) * wipeOffset / 10 + 1 pixels; for a width of 240, an offset of 5
					// gives 13 pixels and an offset of 10 gives 25, covering each column.
					graphics.setColor(0, 0, 0);
					for (int i = 0; i < 11; i++) {
						graphics.fillRect(i * game.getWidth() / 10, 0, (game.getWidth() / 10) * wipeOffset / 10 + 1,
								game.getHeight());
					}
				}

				// if wiping, draw the transition effect
				if (wipingDown) {
					// Even columns are shifted down and odd columns up by wipeOffset, so the black
					// bars split apart to reveal the new state.
					graphics.setColor(0, 0, 0);
					for (int i = 0; i < 11; i++) {
						if ((i % 2) == 0)
							graphics.fillRect(i * game.getWidth() / 10, wipeOffset, game.getWidth() / 10 + 1,
									game.getHeight());
						else
							graphics.fillRect(i * game.getWidth() / 10, -wipeOffset, game.getWidth() / 10 + 1,
									game.getHeight());
					}
				}

				// 刷新螢幕
				game.flushGraphics();
			}

			// 延遲
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * 更新操作
	 */
	private void update() {

		// if wiping down, 更新閃爍計數
		if (wipingDown) {
			// The wipe grows by 15 pixels per frame until it passes the screen height, about 22
			// frames for a height of 320.
			if (wipeOffset > game.getHeight()) {
				wipingDown = false;
				wipeOffset = 0;
			} else
				wipeOffset += 15;
		}

		// if transitioning, 更新閃爍計數
		if (transitioning) {
			// The fade runs until wipeOffset passes 11, then switches to nextState and starts the
			// wipe at 0; since the wipe block above has already run, the wipe begins on the next
			// frame.
			if (wipeOffset > 11) {
				state = nextState;
				wipingDown = true;
				transitioning = false;
				wipeOffset = 0;
			} else {
				wipeOffset++;
			}
		}

		// if state is 0, 另一個狀態在主頁
		if (state == 0) {
			// The first update enters the main menu with a wipe and no fade.
			wipingDown = true;
			state = 1;
			wipeOffset = 0;
		}

		// if state is 10, switch the game to state 3
		if (state == 10) {
			// releaseResources sets finished and clears countTable, so the rest of this frame
			// draws nothing and runLoop exits.
			GameScreen.state = 3;
			releaseResources();
		}

		// if state is 11, switch the game to state 5
		if (state == 11) {
			GameScreen.state = 5;
			releaseResources();
		}

		// if state are 14, quit game
		if (state == 14) {
			GameScreen.sound.stop();
			Midlet.instance.quit();
		}

		// if state is 22, move the end pictures across the screen
		if (state == 22) {

			// Scrolling stops once the left end image passes the right edge of the area; the
			// position is reset and the menu fades back to state 2.
			if (endButton2.getX() < originX + countTable.getWidth())
				endButtonX += 2;
			else {
				endButtonX = originX - endButton1.getWidth();
				nextState = 2;
				transitioning = true;
			}
		}
		// if state is 25, open the browser url
		if (state == 25) {

			try {
				// If platformRequest throws, state stays 25 and the request is tried again on the
				// next update.
				Midlet.instance.platformRequest("http://game.publisher.example/");
				releaseResources();
				GameScreen.sound.stop();
				Midlet.instance.quit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// if the action is a valid action, 做出反應
		if ((game.action != 0)  && (state != 26) ) {

			// if right, highlight the previous item
			if (game.action == Canvas.RIGHT) {
				// When isOpenFlagSet returned false, item 1 is skipped, so moving right from 2
				// lands on 0; from 0 the selection wraps to 4.
				if (state == 1) {
					if (selectedIndex > 0) {
						selectedIndex--;
						if (!skipIndexOne && selectedIndex == 1 && state == 1)
							selectedIndex--;
					} else
						selectedIndex = 4;
				} else if (state == 2) {
					if (selectedIndex > 0)
						selectedIndex--;
					else
						selectedIndex = 3;
				}
			}
			// else if left, highlight the next item
			else if (game.action == Canvas.LEFT) {
				// With item 1 skipped, moving left from 0 lands on 2; from 4 the selection wraps
				// to 0.
				if (state == 1) {
					if (selectedIndex < 4) {
						selectedIndex++;
						if (!skipIndexOne && selectedIndex == 1 && state == 1)
							selectedIndex++;
					} else
						selectedIndex = 0;
				} else if (state == 2) {
					if (selectedIndex < 3)
						selectedIndex++;
					else
						selectedIndex = 0;
				}
			}
			// else if up, lower the volume
			else if (game.action == Canvas.UP) {
				// UP lowers the volume by one step in state 20 and toggles the yes/no choice in
				// state 23.
				if (state == 20)
					GameScreen.sound.adjustVolume(- 1);
				else if (state == 23)
					yesSelected = !yesSelected;
			}
			// else if down, lift the volume
			else if (game.action == Canvas.DOWN) {
				if (state == 20)
					GameScreen.sound.adjustVolume(1);
				else if (state == 23)
					yesSelected = !yesSelected;
			}
			// if press “FIRE” button, enter the next menu level
			else if ((game.action == Canvas.FIRE) && (transitioning == false)) {
				
				if (state == 1) {
					switch (selectedIndex) {
          
					case 0:
						//判斷錢數足夠時直接開始，否則顯示提示
						if (GameScreen.money > 100){
  	                      nextState= 10;
  	                      transitioning=true;
						}
						else{
							state= 26;
						}
  	                     break;
					case 1: 						
						// The skill panel's loop is called from inside this update, and the menu's
						// own loop resumes only after it returns.
						shop.skillId=0;
						shop.loadSprites(); 
						shop.runLoop(); 									
						break;
					case 2: // Settings menu
						nextState = 2;
						selectedIndex = 0;
						transitioning = true;
						break;
					case 3: // More games
						state = 23;
						break;
					case 4: // Exit
						Midlet.instance.quit();
						break;
					default: // Menu
						nextState = 10 + selectedIndex;
						transitioning = true;
						break;
					}
				} else if (state == 2) {
					switch (selectedIndex) {
					case 0: // volume
						// Volume opens with no transition; items 1 and 2 fade to states 21 and 22.
						state = 20;
						break;
					case 3: // Back
						nextState = 1;
						selectedIndex = 0;
						transitioning = true;
						break;
					default: // Menu
						nextState = 20 + selectedIndex;
						transitioning = true;
						break;
					}
				} else if (state == 20) {
					// FIRE in the volume view returns to the settings menu at once, with no
					// transition.
					state = 2;
				} else if (state == 23) {
					// Yes leads to state 25, which opens the browser and quits; No fades back to
					// the main menu.
					if (yesSelected)
						nextState = 25;
					else
						nextState = 1;
					transitioning = true;

				} else {
					// Other states return to their parent, state / 10 (21 and 22 both give 2); the
					// end image is reset 10 pixels farther left so it scrolls in again next time.
					if (state == 22) {
						this.endButtonX = (this.originX - this.endButton1.getWidth()) - 10;
					}
					nextState = state / 10;
					transitioning = true;
				}
			}

			// 重置action
			game.action = 0;
		}
	}

	/**
	 * 釋放所有資源
	 */
	private void releaseResources() {
		// Setting finished ends runLoop's while loop after the current pass; the tip sprites and
		// the skill panel are not cleared here.
		countTable = null;
		menuBg = null;
		mainMenuSprites = null;
		volumeIcon = null;
		volumeBar = null;
		moreGame = null;
		yesNo = null;
		gameInfo = null;
		endButton1 = null;
		endButton2 = null;
		
		finished = true;
		System.gc();
	}
}
