/*
 * Runs a four-seat mahjong match frame by frame on a full-screen game canvas. runGameLoop builds
 * the wall, the four hands, the discard record and the per-seat avatar state, then repeats
 * updatePhase and renderFrame, each frame padded to about 30 ms, until exitRequested is set. The
 * integer phase field drives the match: updatePhase moves it through the pre-round menu, seat
 * ordering, dealing, the main turn phase 9, the in-game menus, the win announcement and the
 * scoring screens, and renderFrame draws what that phase needs from sprites loaded on first use.
 * Seat 0 follows key input from app.action while seats 1 to 3 draw, claim and discard in code, and
 * settleScore turns the winning hand's flags into money changes that are saved through GameScreen.
 * Update and render share stepCounter, currentSeat and the sprite references, and render also
 * moves some counters and phases forward.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;

/**
 * Every per-seat array in this class is indexed 0 to 3, and seat 0 is the one driven by key input.
 */
public final class MahjongCanvas extends GameCanvas {
	private GameScreen app;
	private Graphics graphics;
	/**
	 * Set by phase 15, phase 19's menus or exitToMenu. updatePhase may set it mid-frame, in which
	 * case runGameLoop skips that frame's render and leaves the loop.
	 */
	private boolean exitRequested;
	private long frameStartTime;
	/**
	 * Milliseconds spent on update plus render in the last frame, forced to at least 1. showEffect
	 * adds frameDelayOffset to it to advance effect animations by the whole frame period.
	 */
	private int frameDuration;
	/**
	 * Copied from GameScreen in runGameLoop. Every board position adds originX and originY, so the
	 * table can sit anywhere on the screen.
	 */
	private int originX;
	private int originY;
	private int boardWidth;
	private int boardHeight;
	/**
	 * Grown in phase 2 to push the four wind tiles outward from the table centre. Nothing in the
	 * shown code resets them, so they keep their last value between rounds.
	 */
	private int slideX;
	private int slideY;
	/**
	 * Known values: 0 pre-round menu, 1 to 3 seat order and round indicator, 4 wall counter
	 * reveal, 5 deal, 6 sort, 7 dealer's first draw, 8 replacement scan, 9 play, 10 and 12 in-game
	 * menus, 11 win or draw banner, 13 revealed hands, 14 fan list, 15 score table, 16 next-round
	 * setup, 18 hand view, 19 target choice, 20 per-seat effect playback. Phase 17 is only checked
	 * in renderFrame.
	 */
	private int phase;
	/**
	 * Frame counter reset on most phase changes. Its meaning depends on the phase: the deal index
	 * in 5, eight frames per seat in 8, the delay before a held tile is discarded in 9, and the
	 * banner length in 11.
	 */
	private int stepCounter;
	private Sprite tableSprite;
	private Sprite lineSprite;
	/**
	 * Seat whose discard is being claimed, set to currentSeat when claim stage 1 starts.
	 * applyActionChoice animates it after the claimant; -1 means there is none.
	 */
	private int activePlayer;
	/**
	 * Anchor of the round indicator column: four windowSprite rows stack down from here,
	 * tileTopSprite and the wall count sit below them, and baseCountSprite sits 120 px lower.
	 */
	private int[] buttonPosition = new int[]{118, 70};
	/**
	 * Spot over each seat where actionSprite hovers in phase 8, indexed by (dealerSeat +
	 * stepCounter / 8) % 4 and raised by 12 px.
	 */
	private int[][] seatPositions = new int[][]{
			{18, 107},
			{90, 212},
			{175, 107},
			{90, 5}
	};
	/**
	 * Row 0 is the top-left of seat 0's 16-tile column, so tile row r is drawn at y + r times the
	 * tile height. Row 1 is the separate spot for the pending tile, slot 16. On the reveal screens
	 * every other seat shifts right by handSpacing per seat.
	 */
	private int[][] handOffsets = new int[][]{
			{1, 2},
			{1, 269}
	};
	/**
	 * Where the one held tile of any seat is drawn during phase 9, indexed by seat.
	 */
	private int[][] tileSlots = new int[][]{
			{24, 142},
			{114, 245},
			{185, 142},
			{114, 31}
	};
	/**
	 * Horizontal distance between seat columns on the revealed-hand screens (phases 13, 18 and
	 * 19).
	 */
	private int handSpacing = 58;
	private Sprite actionSprite;
	private int dealerSeat;
	private int windRowFrame;
	private int windColFrame;
	private int roundNumber;
	private int currentSeat;
	private Sprite windowSprite;
	private Sprite tileTopSprite;
	private Sprite numberSprite;
	private Sprite masterSprite;
	private Sprite windTileSprite;
	private Sprite discardTileSprite;
	private Sprite handTileSprite;
	private Sprite leftTileSprite;
	private Sprite rightTileSprite;
	private Sprite backTileSprite;
	private Sprite tileUpSprite;
	private Sprite tilePointSprite;
	private Sprite tileFrameSprite;
	/**
	 * Seat 0's chosen hand slot, 0 to 16, where 16 is the pending slot. moveHandCursor wraps it
	 * and skips slots that hold nothing usable.
	 */
	private int cursorIndex;
	/**
	 * Target computed by updateCursorPosition. In renderFrame tileFrameSprite eases toward this
	 * point instead of jumping to it.
	 */
	private int pointerX;
	private int pointerY;
	private Sprite menuBackground;
	private Sprite menuItems;
	private Sprite volumeBackground;
	private Sprite volumeBar;
	/**
	 * Shared by the phase 10 and phase 12 menus and the volume and leave dialogs. Each exit path
	 * sets it back to 0.
	 */
	private int menuIndex;
	/**
	 * Step of tilePointSprite's sideways bob, +1 or -1. It flips once the pointer is more than 3
	 * px from its rest spot.
	 */
	private int pointerDirection;
	private boolean tileChoiceActive;
	/**
	 * True while seat 0 picks which slot to use for menu entry 4 on its own turn. Input then moves
	 * selectedTile, and renderFrame outlines every slot holding the same tile.
	 */
	private boolean actionGun;
	/**
	 * Set when seat 0 passes with menu entry 5. It stops the opening-turn check in phase 9 from
	 * offering entry 4 again; any other seat's turn clears it.
	 */
	private boolean discardedThisTurn;
	private boolean ponRequested;
	private boolean chowRequested;
	private boolean gangShown;
	/**
	 * When true, the next pass through a claim branch plays the claim animation through
	 * applyActionChoice instead of applying the claim. applyActionChoice clears it when the
	 * animations end, and a later frame then changes the hands.
	 */
	private boolean actionShown;
	/**
	 * Offset from currentSeat of the seat that selectActionForTile is testing, 1 to 3. For
	 * example, currentSeat 2 with offset 3 tests seat 1. In stage 5 it indexes actionLog instead.
	 */
	private int searchOffset;
	/**
	 * Three rows of two hand slots from claimOptions(). A row whose first value is -1 cannot be
	 * chosen, and moveClaimCursor skips it.
	 */
	private int[][] claimOptions;
	/**
	 * Five tile values from findWinningTiles, where [0] == -1 means none was found. moveTileCursor
	 * only stops on slots holding one of them.
	 */
	private int[] winningTiles;
	private int searchStage;
	private int selectedTile;
	private int claimTile;
	/**
	 * Row of claimOptions in use. It starts at -1, so the first moveClaimCursor(1) lands on row 0
	 * or the next row that can be chosen.
	 */
	private int chowIndex;
	/**
	 * Next free index in actionLog. Stages 1 to 4 of selectActionForTile add to it, and it is
	 * cleared to 0 whenever a new tile is discarded.
	 */
	private int claimCount;
	private int winTile;
	/**
	 * Result of pickChow for a seat other than 0. Zero means no chow; any other value is passed to
	 * decrementWithNeighbors and chowSlots when stage 5 applies the chow.
	 */
	private int chowChoice;
	/**
	 * Counts selected meld rows modulo 3 inside drawHandTiles, and the offset copy is drawn only
	 * at count 1. It is kept between calls and frames and reset only by resetRound.
	 */
	private int windowFrame;
	private Sprite playerAvatarSprite;
	private Sprite playerAvatarActiveSprite;
	/**
	 * One flag per scoring item. Each set flag adds scoreForTurn(i) fan and one line to the phase
	 * 14 list. settleScore replaces the whole array with the winner's flags but carries index 23
	 * over from the turn.
	 */
	private boolean[] scoreFlags;
	/**
	 * Both are 4 when no seat fills the role. A winner with loserSeat 4 means nobody discarded the
	 * winning tile, so settleScore makes all three other seats pay.
	 */
	private int winnerSeat;
	private int loserSeat;
	/**
	 * Number of repeat rounds under the same dealer. Phase 16 raises it when the dealer wins or
	 * the wall runs out with no winner, and settleScore turns it into extra fan.
	 */
	private int dealerStreak;
	/**
	 * scoreItemCount is the number of set flags. scoreListIndex is how many of them phase 14 has
	 * revealed so far, and scoreListOffset is the first of the five lines on screen.
	 */
	private int scoreItemCount;
	private int scoreListOffset;
	private int scoreListIndex;
	private Sprite countDigitsSprite;
	private Sprite countArrowSprite;
	private Sprite scoreDigitsSprite;
	/**
	 * Money per seat. Seat 0 mirrors GameScreen.money and is saved after every settlement; the
	 * other seats start at 30000 each.
	 */
	private int[] playerScores;
	private int[] scoreDeltas;
	private int totalFan;
	/**
	 * [0] holds a tile seat 0 declined with entry 5, so stage 3 will not offer pong on it again.
	 * [1] == 1 stops stage 1 from offering seat 0 a win. Both go back to -1 when a new discard is
	 * made.
	 */
	private int[] claimedTiles;
	/**
	 * Claims on the current discard, each coded as stage * 10 + seat offset. For example, 32 is a
	 * pong (stage 3) by seat (currentSeat + 2) % 4. A 0 entry ends the list during stage 5.
	 */
	private int[] actionLog;
	private TileWall wallDeck;
	private PlayerHand[] playerHands;
	private TileCounts discardPile;
	private Random random = new Random();
	private StageSequence turnOrder;
	private ActionMenu actionMenu;
	/**
	 * Per-seat avatar and effect state. activeFlags[k] marks effect slot k, speeds[k] counts the
	 * turns left for slots 2 to 4, delays[k] holds the level for slots 0 and 1, hidden marks a
	 * seat with effect playback pending, and extraData is that effect's script row.
	 */
	private AvatarSprite[] playerStates = new AvatarSprite[4];
	private SkillPanel skillPanel;
	private Sprite tileFrame2Sprite;
	private Sprite expressionSprite;
	/**
	 * Frames shown in phase 19's reveal. Because the test is effectTimer++ > 80, phase 20 starts
	 * on the 82nd frame.
	 */
	private int effectTimer;
	/**
	 * Works as a one-shot latch: true means the next sound or avatar entrance has not started yet.
	 * The code clears it when starting one and sets it again when the animation ends.
	 */
	private boolean musicPending = true;
	private FrameSprite effectAnimation;
	/**
	 * Where actionSprite appears over each seat's avatar while applyActionChoice plays a claim.
	 */
	private int[][] avatarPositions = new int[][]{
		{70, 160},
		{130, 160},
		{148, 160},
		{110, 70},
	};
	private int[][] expressionPositions = new int[][]{
		{33, 90},
		{90, 182},
		{153, 90},
		{90, 75},
	};
	private int[][] calcPositions = new int[][]{
		{95, 150},
		{130, 120},
		{138, 160},
		{110, 80},
	};
	/**
	 * 1 picks only a seat and 2 also picks a tile row in phase 19; 0 means no target.
	 */
	private byte selectionMode;
	/**
	 * Target seat for an effect, or -1 for none. Phase 19 keeps it between 1 and 3.
	 */
	private byte selectedPlayer = -1;
	/**
	 * Tile row on the target seat, held within 16 - count() to 15 so it only points at rows that
	 * hold tiles.
	 */
	private byte selectedTileRow;
	/**
	 * Set after confirming effect 9 or 10 in phase 19. Input is then ignored while renderFrame
	 * reveals the chosen tiles and runs effectTimer.
	 */
	private boolean tileTargetMode;
	private int[][] effectPositions = new int[][]{
		{110, 180},
		{80, 212},
		{138, 115},
		{90, 115}
	};
	/**
	 * Seat being played back in phase 20. Seats that are not hidden are skipped one per frame.
	 */
	private byte stateIndex;
	private boolean roundEnded;
	/**
	 * Set when a seat's playback ends or throws. renderFrame then clears the effect sprites and
	 * moves stateIndex to the next seat.
	 */
	private boolean pendingSkip;
	/**
	 * Phase to enter when phase 20 finishes: 1 or 3 after the pre-round menu, 9 when playback
	 * happened mid-round.
	 */
	private int resultMode;
	/**
	 * A byte that counts frames while seat 0 is active. After more than 100 frames it clears every
	 * seat's dirty flag, so seats 1 to 3 can roll for a new effect.
	 */
	private byte waitCounter;
	/**
	 * Lets effect slot 3's counter drop once per change of turn rather than once per frame.
	 */
	private int lastSeat = -1;
	/**
	 * Stake settings. applyTileBonus sets them in pairs (100/50, 300/150, 500/250), and
	 * settleScore and phase 16 put them back to 100/50.
	 */
	private int baseScore = 100;
	private int fanMultiplier = 50;
	private Sprite skillIconSprite;
	private byte iconIndex;
	/**
	 * Anchor of each seat's effect icons. drawSkillIcons stacks further icons up, left, down or
	 * right from it by seat.
	 */
	private short[][] actionIconPositions = new short[][]{
		{35, 150},
		{180, 263},
		{194, 75},
		{50, 18},
	};
	private Sprite baseCountSprite;
	private Sprite wordBeforeStart;
	/**
	 * Milliseconds slept after the last frame: 30 - frameDuration, or 1 when the frame ran 30 ms
	 * or longer.
	 */
	private int frameDelayOffset;
	private Sprite wordBeforeTip;
	private Sprite[] volumeMenuSprites;
	private Sprite effectWordSprite;
	private Sprite selectArrowSprite;
	private Sprite wordUseSprite;
	private Sprite avatarNameSprite;

	/**
	 * Only sets scores, phase 0 and round 1. Sprites, hands and the wall are created in
	 * runGameLoop, so that call must come before any update or render. super(false) keeps key
	 * events delivered to the canvas.
	 */
	public MahjongCanvas(GameScreen gameScreen) {
		super(false);
		super.setFullScreenMode(true);
		app = gameScreen;
		graphics = gameScreen.graphics;
		playerScores = new int[4];
		scoreDeltas = new int[4];
		playerScores[0] = GameScreen.money;
		playerScores[1] = 30000;
		playerScores[2] = 30000;
		playerScores[3] = 30000;
		phase = 0;
		roundNumber = 1;
	}

	/**
	 * Blocks on the calling thread until exitRequested. Setup must finish before the loop because
	 * updatePhase and renderFrame use wallDeck, playerHands and playerStates from the first frame
	 * on.
	 */
	public final void runGameLoop() {
		originX = GameScreen.offsetX;
		originY = GameScreen.offsetY;
		boardWidth = GameScreen.viewWidth;
		boardHeight = GameScreen.viewHeight;
		loadTableSprite();
		turnOrder = new StageSequence(app);
		for (byte i = 0; i < playerStates.length; i++) {
			playerStates[i] = new AvatarSprite(app, i);
		}
		skillPanel = new SkillPanel(app);
		wallDeck = new TileWall();
		wallDeck.shuffle();
		playerHands = new PlayerHand[4];
		playerHands[0] = new PlayerHand(1);
		playerHands[1] = new PlayerHand(2);
		playerHands[2] = new PlayerHand(3);
		playerHands[3] = new PlayerHand(4);
		discardPile = new TileCounts();
		scoreFlags = new boolean[32];
		winningTiles = new int[5];
		claimedTiles = new int[2];
		actionLog = new int[7];
		// resetRound reloads tableSprite itself and clears per-round fields, so the same call also
		// serves phase 16 between rounds.
		resetRound();
		while (!exitRequested) {
			frameStartTime = System.currentTimeMillis();
			updatePhase();
			if (!exitRequested) {
				renderFrame();
			}
			// The elapsed time is forced to at least 1 ms so the sleep and the animation timing
			// never work from zero.
			if (System.currentTimeMillis() != frameStartTime) {
				frameDuration = (int) (System.currentTimeMillis() - frameStartTime);
			} else {
				frameDuration = 1;
			}
			try {
				// Pads each frame to about 30 ms. For example, a 12 ms frame sleeps 18 ms, while a
				// 40 ms frame only yields for 1 ms.
				if (frameDuration < 30) {
					frameDelayOffset = 30 - frameDuration;
					Thread.sleep(30 - frameDuration);
					continue;
				}
				frameDelayOffset = 1;
				Thread.sleep(1L);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * The table is positioned at the board origin; renderFrame also puts it back there each frame
	 * before painting.
	 */
	private void loadTableSprite() {
		tableSprite = app.resources.loadSprite("/game/table.png");
		tableSprite.setPosition(originX, originY);
	}

	/**
	 * Clears per-round state without touching scores, dealerSeat, dealerStreak or roundNumber,
	 * which carry across rounds.
	 */
	private void resetRound() {
		for (int i = 0; i < 32; i++) {
			scoreFlags[i] = false;
		}
		for (int i = 0; i < 7; i++) {
			actionLog[i] = 0;
		}
		// Releasing these references before System.gc lets their images be freed. Each is reloaded
		// by the phase that draws it.
		actionSprite = null;
		tableSprite = null;
		pointerDirection = 1;
		stepCounter = 0;
		windowFrame = 0;
		tileChoiceActive = false;
		chowIndex = -1;
		selectedTile = 0;
		// Puts the cursor on the pending slot. updateCursorPosition does nothing until phase 9 has
		// loaded tilePointSprite.
		cursorIndex = 16;
		updateCursorPosition();
		claimedTiles[0] = -1;
		claimedTiles[1] = -1;
		discardedThisTurn = false;
		searchStage = 1;
		searchOffset = 1;
		claimCount = 0;
		actionShown = false;
		winnerSeat = 4;
		loserSeat = 4;
		menuIndex = 0;
		totalFan = 0;
		scoreListIndex = 0;
		winningTiles[0] = -1;
		claimTile = -1;
		windowSprite = null;
		tileTopSprite = null;
		baseCountSprite = null;
		GameScreen.sound.stop();
		try {
			if (tableSprite == null) {
				loadTableSprite();
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * Advances the game by one frame. The phase blocks are separate ifs in ascending order, so a
	 * block that moves to a higher phase lets that phase run in the same call: phase 7 sets 8 and
	 * phase 8 runs at once. A move to a lower phase waits for the next frame.
	 */
	private void updatePhase() {
		if (phase == 0) {
			if (musicPending) {
				GameScreen.sound.stop();
				GameScreen.sound.play("/sound/menu.mid", "audio/midi", -1, true);
				musicPending = false;
			}
			// Key -7 opens skill panel 0 and then refreshes seat 0's money. Key -6 opens panel 1,
			// and if it returns a script, seat 0 is marked hidden and the round starts. FIRE or 5
			// starts the round directly. dealInitialTiles then rolls an opening effect for seats 1
			// to 3.
			if (app.action != 0) {
				if (app.action == -7) {
					skillPanel.setSkillId(0);
					skillPanel.loadSprites();
					GameScreen.setIconsVisible(false);
					renderFrame();
					skillPanel.runLoop();
					playerScores[0] = GameScreen.money;
				} else if (app.action == -6) {
					skillPanel.setSkillId(1);
					skillPanel.loadSprites();
					GameScreen.setIconsVisible(false);
					renderFrame();
					playerStates[0].extraData = skillPanel.runLoop();
					if (playerStates[0].extraData != null) {
						playerStates[0].hidden = true;
						roundEnded = true;
						dealInitialTiles(4);
					}
				} else if (app.action == Canvas.FIRE || app.action == Canvas.KEY_NUM5) {
					roundEnded = true;
					dealInitialTiles(4);
				}
				selectedPlayer = -1;
			}
			if (roundEnded) {
				// A 100 entry fee is taken only on the first hand of the match and only when seat
				// 0 has at least 100.
				if (roundNumber == 1 && dealerStreak == 0 && playerScores[0] >= 100) {
					playerScores[0] -= 100;
					GameScreen.money = playerScores[0];
					GameScreen.saveData.save("money", new int[]{GameScreen.money, GameScreen.moneyBonus});
				}
				// Scans the seats in order. If none is hidden, the phase becomes 1 for the first
				// hand (seat ordering) or 3 for later ones. The first hidden seat sends play to
				// phase 20 instead, with resultMode remembering which of those two to resume.
				byte seat = 0;
				while (seat < playerStates.length) {
					if (!playerStates[seat].hidden) {
						if (seat == playerStates.length - 1) {
							if (roundNumber < 2 && dealerStreak == 0) {
								phase = 1;
							} else {
								turnOrder.next();
								phase = 3;
							}
						}
						seat++;
						continue;
					}
					phase = 20;
					if (roundNumber < 2 && dealerStreak == 0) {
						resultMode = 1;
					} else {
						resultMode = 3;
					}
					break;
				}
				wordBeforeTip = null;
				wordBeforeStart = null;
				tileFrame2Sprite = null;
				roundEnded = false;
				musicPending = true;
				GameScreen.sound.stop();
			}
		}
		if (phase == 1) {
			// The banner is created just below the screen and slides up while turnOrder steps. Its
			// currentIndex decides the dealer.
			if (actionSprite == null) {
				actionSprite = app.resources.loadSprite("/game/catchset.png");
				actionSprite.setPosition(app.getWidth() / 2, app.getHeight());
			}
			if (turnOrder.isReady()) {
				turnOrder.next();
				// For example, currentIndex 3 gives dealerSeat 2.
				dealerSeat = (turnOrder.currentIndex() - 1) % 4;
			}
			// Moves up by viewHeight / 30 each frame. Once it is above the table top, phase 2
			// starts as soon as turnOrder reports finished.
			if (actionSprite.getY() > originY - actionSprite.getHeight()) {
				actionSprite.move(0, -GameScreen.viewHeight / 30);
			} else if (turnOrder.isFinished()) {
				phase = 2;
				stepCounter = 0;
				actionSprite = null;
				GameScreen.sound.stop();
			}
		}
		if (phase == 2) {
			if (windTileSprite == null) {
				windTileSprite = app.resources.loadSpriteSheet("/tile/tile_2.png", 9, 5);
			}
			// The wind tiles slide outward only on frames 6 to 14, nine steps in all. For example,
			// a 240 px wide table adds 120 / 12 = 10 px per step, 90 px in total. Phase 3 starts
			// after frame 35.
			if (stepCounter < 15 && stepCounter > 5) {
				slideX += tableSprite.getWidth() / 2 / 12;
				slideY += tableSprite.getHeight() / 2 / 15;
			} else if (stepCounter > 35) {
				phase = 3;
				actionSprite = null;
				stepCounter = 0;
				turnOrder.next();
			}
			stepCounter++;
		}
		if (phase == 3) {
			// Round indicator frames. For example, round 6 gives row frame 1 and column frame 1.
			// settleScore also uses the row frame in hasFanAt(40 + windRowFrame).
			windRowFrame = (roundNumber - 1) / 4;
			windColFrame = (roundNumber - 1) % 4;
			if (windTileSprite == null) {
				windTileSprite = app.resources.loadSpriteSheet("/tile/tile_2.png", 9, 5);
			}
			// restart prepares turnOrder for the next time it is used.
			if (turnOrder.isFinished()) {
				phase = 4;
				stepCounter = 0;
				turnOrder.restart();
				GameScreen.sound.stop();
			}
		}
		if (phase == 4) {
			if (windowSprite == null) {
				windowSprite = app.resources.loadSpriteSheet("/game/windword.png", 1, 6);
			}
			if (tileTopSprite == null) {
				tileTopSprite = app.resources.loadSprite("/tile/tile_top.png");
			}
			if (numberSprite == null) {
				numberSprite = app.resources.loadSpriteSheet("/game/number.png", 1, 10);
			}
			if (baseCountSprite == null) {
				baseCountSprite = app.resources.loadSpriteSheet("/game/base_count.png", 3, 1);
				baseCountSprite.setPosition(buttonPosition[0] - 3, buttonPosition[1] + 120);
			}
			// Waits 50 frames while renderFrame reveals the indicator rows at frames 7, 13, 19 and
			// 25 and the wall count after frame 35.
			if (stepCounter < 50) {
				stepCounter++;
			} else {
				phase = 5;
				stepCounter = 0;
			}
		}
		if (phase == 5) {
			if (handTileSprite == null) {
				handTileSprite = app.resources.loadSpriteSheet("/tile/tile_1.png", 9, 5);
				discardTileSprite = app.resources.loadSpriteSheet("/tile/tile_3.png", 9, 5);
				leftTileSprite = app.resources.loadSprite("/tile/tile_left.png");
				rightTileSprite = app.resources.loadSprite("/tile/tile_right.png");
				backTileSprite = app.resources.loadSprite("/tile/tile_back.png");
				GameScreen.sound.play("/sound/getcard.mid", "audio/midi", -1, true);
			}
			// On the first deal frame, seat 0's effect slot 1 may rebuild the wall. A roll of 0 to
			// 9 below 2, 4 or 6 (level 0, 1 or 2) resets the wall, applies one of three random
			// rotations, then calls shuffleExcluding. Each call takes (4 - dealerSeat) % 4, so
			// dealer 1 gives 3.
			if (stepCounter == 0 && playerStates[0].activeFlags[1]) {
				int i = Math.abs(random.nextInt()) % 10;
				int j = 0;
				if (playerStates[0].delays[1] == 0) {
					j = 2;
				} else if (playerStates[0].delays[1] == 1) {
					j = 4;
				} else if (playerStates[0].delays[1] == 2) {
					j = 6;
				}
				if (i < j) {
					wallDeck.reset();
					switch (Math.abs(random.nextInt()) % 3) {
						case 0:
							wallDeck.rotateWall((4 - dealerSeat) % 4);
							break;
						case 1:
							wallDeck.rotateWallSide((4 - dealerSeat) % 4);
							break;
						case 2:
							wallDeck.rotateWallBack((4 - dealerSeat) % 4);
							break;
					}
					wallDeck.shuffleExcluding((4 - dealerSeat) % 4);
				}
			}
			// Every fourth frame one seat gets drawQuad, starting with the dealer. Frames 0 to 60
			// make 16 deals, four per seat, before phase 6 starts on step 61.
			if (stepCounter % 4 == 0) {
				playerHands[(dealerSeat + stepCounter / 4) % 4].addTiles(wallDeck.drawQuad((dealerSeat + stepCounter / 4) % 4));
				playerHands[(dealerSeat + stepCounter / 4) % 4].animate();
			}
			stepCounter++;
			if (stepCounter == 61) {
				phase = 6;
				stepCounter = 0;
				lineSprite = null;
			}
		}
		if (phase == 6) {
			// Sorting happens halfway through phase 6, while renderFrame shows seat 0's column
			// face down between frames 11 and 19.
			if (stepCounter == 15) {
				for (byte seat = 0; seat < 4; seat++) {
					playerHands[seat].sortHand();
				}
			}
			stepCounter++;
			if (stepCounter == 25) {
				stepCounter = 0;
				phase = 7;
			}
		}
		if (phase == 7) {
			// The dealer draws its extra tile into the pending slot, and the cursor returns to
			// slot 16 ready for seat 0's first discard.
			playerHands[dealerSeat].setPending(wallDeck.drawTile(dealerSeat));
			cursorIndex = 16;
			currentSeat = dealerSeat;
			phase = 8;
			GameScreen.sound.stop();
			if (masterSprite == null) {
				masterSprite = app.resources.loadSprite("/game/master.png");
			}
		}
		if (phase == 8) {
			if (actionSprite == null && stepCounter < 10) {
				actionSprite = app.resources.loadSprite("/game/action_flower.png");
			}
			// Every eighth frame up to 248, scanMelds checks seat (dealerSeat + stepCounter / 8) %
			// 4 and actionSprite moves over that seat. scanMelds can jump stepCounter forward past
			// seats with nothing to replace, so the sprite only pauses where a tile was replaced.
			if (stepCounter % 8 == 0 && stepCounter <= 248) {
				scanMelds();
				if (stepCounter <= 248) {
					actionSprite.setPosition(seatPositions[(dealerSeat + stepCounter / 8) % 4][0], seatPositions[(dealerSeat + stepCounter / 8) % 4][1] - 12);
				}
				stepCounter++;
			} else {
				stepCounter++;
			}
			// Frame 250 sorts every hand after the replacements. After frame 260, phase 9 starts
			// with input cleared so no earlier key press carries over.
			if (stepCounter == 250) {
				actionSprite = null;
				for (byte seat = 0; seat < 4; seat++) {
					playerHands[seat].sortHand();
				}
			} else if (stepCounter > 260) {
				// Created once and reused across rounds; phase 16 only resets it.
				if (actionMenu == null) {
					actionMenu = new ActionMenu(app);
				}
				stepCounter = 0;
				phase = 9;
				app.action = 0;
				System.gc();
			}
		}
		if (phase == 9) {
			if (skillIconSprite == null) {
				skillIconSprite = app.resources.loadSpriteSheet("/game/skillIcon.png", 5, 1);
			}
			// Key -6 opens phase 12 and key -7 opens phase 10. Both work only on seat 0's turn and
			// only while no claim menu is showing.
			if (app.action == -6 && currentSeat == 0 && !actionMenu.isFirstEnabled()) {
				phase = 12;
				app.action = 0;
			}
			if (app.action == -7 && currentSeat == 0 && !actionMenu.isFirstEnabled()) {
				phase = 10;
				app.action = 0;
			}
			// Loaded the first time phase 9 runs. layoutPendingTile places the frame before
			// updateCursorPosition, which needs tilePointSprite to exist.
			if (tilePointSprite == null) {
				tilePointSprite = app.resources.loadSprite("/game/tile_point.png");
				tileFrameSprite = app.resources.loadSprite("/game/tile_frame.png");
				layoutPendingTile();
				updateCursorPosition();
			}
			if (actionSprite == null) {
				actionSprite = app.resources.loadSpriteSheet("/game/action_img.png", 1, 3);
				actionSprite.setPosition(getWidth(), getHeight());
			}
			// Handles the claim menu only while it is showing (enabled[0]) with an entry selected
			// and no chow choice open. FIRE acts on the selected entry; UP and DOWN move the
			// selection.
			if (actionMenu.isFirstEnabled() && app.action != 0 && !tileChoiceActive && actionMenu.selected != 0) {
				switch (app.action) {
					case Canvas.UP:
						actionMenu.moveSelection(-1);
						break;
					case Canvas.DOWN:
						actionMenu.moveSelection(1);
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						if (actionMenu.selected == 2 && !ponRequested) {
							// When entry 3 is also enabled and the next logged claim belongs to a
							// seat other than 0, FIRE only steps searchOffset so stage 5 resolves
							// that claim. Otherwise pong is requested and the menu selection
							// cleared.
							if (actionMenu.enabled[3] && (actionLog[searchOffset + 1] % 10 + currentSeat) % 4 != 0) {
								searchOffset++;
							} else {
								ponRequested = true;
								actionMenu.setSelected(0);
							}
						}
						if (actionMenu.selected == 1) {
							// Chow proceeds only when entries 2, 3 and 4 are all off or the next
							// logged claim is seat 0's own. moveClaimCursor(1) lands on the first
							// usable row. If two of the three rows are empty there is nothing to
							// pick, so chowRequested is set at once.
							if (!actionMenu.enabled[2] && !actionMenu.enabled[3] && !actionMenu.enabled[4] || (actionLog[searchOffset + 1] % 10 + currentSeat) % 4 == 0) {
								tileChoiceActive = true;
								actionShown = true;
								claimOptions = playerHands[0].claimOptions(playerHands[currentSeat].holdingTile());
								moveClaimCursor(1);
								byte emptyCount = 0;
								for (byte option = 0; option < 3; option++) {
									if (claimOptions[option][0] == -1) {
										emptyCount++;
									}
									if (emptyCount == 2) {
										tileChoiceActive = true;
										chowRequested = true;
									}
								}
								actionMenu.setSelected(0);
							} else {
								searchOffset++;
							}
						}
						// Seat 0 wins. On another seat's discard, that seat pays and its held tile
						// becomes seat 0's pending tile. On seat 0's own draw loserSeat stays 4,
						// so all three pay.
						if (actionMenu.selected == 3) {
							winnerSeat = 0;
							if (currentSeat != 0) {
								loserSeat = currentSeat;
							} else {
								loserSeat = 4;
							}
							if (currentSeat != 0) {
								playerHands[0].setPending(playerHands[currentSeat].holdingTile());
							}
							currentSeat = 0;
							actionMenu.reset();
							settleScore();
							phase = 11;
							GameScreen.sound.stop();
							actionSprite = null;
						}
						// On seat 0's own turn this either plays the kong animation or opens the
						// actionGun slot choice. On another seat's discard it defers to a later
						// logged claim or starts the kong. stepCounter goes back to 0 so the held
						// tile waits.
						if (actionMenu.selected == 4) {
							scoreFlags[23] = true;
							if (currentSeat == 0) {
								if (claimTile != -1) {
									gangShown = true;
									actionShown = true;
								} else {
									actionShown = true;
									actionGun = true;
								}
								System.out.println("IsActionShow " + actionShown + " GunShow " + gangShown + " ActionGun " + actionGun);
								actionMenu.reset();
							} else {
								if (actionMenu.isFourthEnabled() && (actionLog[searchOffset + 1] % 10 + currentSeat) % 4 != 0) {
									searchOffset++;
								} else {
									gangShown = true;
									actionShown = true;
								}
								stepCounter = 0;
							}
						}
						// Passes on the current offer. The declined tile and flag go into
						// claimedTiles so the next search stages skip seat 0. The cursor returns
						// to the pending slot for seat 0's next discard.
						if (actionMenu.selected == 5) {
							actionMenu.setSelected(0);
							searchOffset++;
							discardedThisTurn = true;
							if (actionMenu.isThirdEnabled()) {
								claimedTiles[0] = playerHands[currentSeat].holdingTile();
							}
							if (actionMenu.isFourthEnabled()) {
								claimedTiles[1] = 1;
							}
							actionMenu.reset();
							cursorIndex = 16;
							actionShown = false;
							layoutPendingTile();
							updateCursorPosition();
						}
						break;
				}
				app.action = 0;
			}
			// UP/DOWN, or key codes 52/54 (KEY_NUM4, KEY_NUM6), move among slots holding a tile
			// from winningTiles; FIRE confirms the slot.
			if (actionGun && app.action != 0) {
				switch (app.action) {
					case Canvas.UP:
					case 52:
						moveTileCursor(-1);
						break;
					case Canvas.DOWN:
					case 54:
						moveTileCursor(1);
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						gangShown = true;
						break;
				}
				app.action = 0;
			}
			// The first pass plays the animation. Once actionShown is cleared, the kong is
			// applied. An own-turn choice either pongs the chosen tile into a meld or discards the
			// claim. A claimed discard takes the discarder's tile and consumes 4 of it. Both paths
			// drop two wall tiles and draw a replacement for seat 0 through dealNextTile.
			if (gangShown) {
				if (actionShown) {
					applyActionChoice(0, 2);
				} else {
					if (actionGun) {
						if (playerHands[0].canGun(playerHands[0].tileAt(selectedTile))) {
							TileCounts.consume(playerHands[0].tileAt(selectedTile), 1);
							playerHands[0].pong(playerHands[0].tileAt(selectedTile));
							playerHands[0].setPendingSlot(selectedTile);
						} else {
							playerHands[0].discardClaim(playerHands[0].tileAt(selectedTile));
						}
						playerHands[currentSeat].discardPending();
						actionMenu.reset();
					} else {
						playerHands[0].setPending(playerHands[currentSeat].holdingTile());
						playerHands[currentSeat].discardPending();
						currentSeat = 0;
						TileCounts.consume(playerHands[0].pendingTile(), 4);
						playerHands[0].kong(playerHands[0].pendingTile());
						playerHands[0].setPendingSlot(16);
						playerHands[currentSeat].discardPending();
						actionMenu.reset();
					}
					playerHands[0].sortHand();
					wallDeck.discardTwo();
					stepCounter = 0;
					currentSeat = 0;
					actionMenu.setSelected(0);
					actionMenu.reset();
					dealNextTile();
					gangShown = false;
					actionGun = false;
				}
			}
			if (tileChoiceActive && app.action != 0) {
				switch (app.action) {
					case Canvas.UP:
					case 52:
						moveClaimCursor(-1);
						break;
					case Canvas.DOWN:
					case 54:
						moveClaimCursor(1);
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						chowRequested = true;
						break;
				}
				app.action = 0;
			}
			// The chow consumes the held tile and its neighbours (count chowIndex + 1, so row 0
			// passes 1) and melds it with the two slots of the chosen row. Seat 0 then takes the
			// turn and must discard from the pending slot.
			if (chowRequested) {
				if (actionShown) {
					applyActionChoice(0, 1);
				} else {
					TileCounts.decrementWithNeighbors(playerHands[currentSeat].holdingTile(), chowIndex + 1);
					playerHands[0].chow(playerHands[currentSeat].holdingTile(), claimOptions[chowIndex][0], claimOptions[chowIndex][1]);
					playerHands[currentSeat].discardPending();
					cursorIndex = 16;
					layoutPendingTile();
					updateCursorPosition();
					stepCounter = 0;
					currentSeat = 0;
					actionMenu.reset();
					tileChoiceActive = false;
					chowRequested = false;
				}
			}
			// The pong consumes 3 of the held tile and gives seat 0 the turn, with the cursor back
			// on the pending slot.
			if (ponRequested) {
				if (actionShown) {
					applyActionChoice(0, 0);
				} else {
					TileCounts.consume(playerHands[currentSeat].holdingTile(), 3);
					playerHands[0].pongTile(playerHands[currentSeat].holdingTile());
					playerHands[currentSeat].discardPending();
					cursorIndex = 16;
					layoutPendingTile();
					updateCursorPosition();
					stepCounter = 0;
					currentSeat = 0;
					app.action = 0;
					actionMenu.reset();
					ponRequested = false;
				}
			}
			// Effect slot 3 counts down once per change of turn and switches off at 0. While it is
			// on, that seat is left out of every claim and win offer.
			if (lastSeat != currentSeat && playerStates[currentSeat].activeFlags[3]) {
				playerStates[currentSeat].speeds[3]--;
				if (playerStates[currentSeat].speeds[3] == 0) {
					playerStates[currentSeat].activeFlags[3] = false;
				}
			}
			lastSeat = currentSeat;
			if (currentSeat == 0) {
				// The post-increment on a byte means the reset runs after 101 frames with seat 0
				// active.
				if (waitCounter++ > 100) {
					for (byte seat = 0; seat < playerStates.length; seat++) {
						playerStates[seat].dirty = false;
					}
					waitCounter = 0;
				}
				// With no pending or held tile, seat 0 draws. If the wall is empty the round ends
				// as a draw: phase 11 with winnerSeat still 4.
				if (playerHands[0].pendingTile() == -1 && playerHands[0].holdingTile() == -1) {
					if (wallDeck.getRemaining() <= 0) {
						phase = 11;
						GameScreen.sound.stop();
						actionSprite = null;
					} else {
						dealNextTile();
					}
					System.gc();
				}
				// Opening-turn check, run only while seat 0 is dealer and nothing has been
				// discarded yet. If findWinningTiles reports a tile, menu entry 4 is offered and
				// selectedTile points at it.
				if (dealerSeat == 0 && discardPile.getHistoryCount() == 0 && !actionGun && !discardedThisTurn && wallDeck.getRemaining() > 0) {
					updateCursorPosition();
					winningTiles = playerHands[0].findWinningTiles(playerHands[0].pendingTile());
					if (winningTiles[0] != -1 && wallDeck.getRemaining() > 0 && !playerStates[currentSeat].activeFlags[3] && !actionMenu.isFirstEnabled()) {
						actionMenu.enable(4, true);
						actionMenu.setSelected(4);
						selectedTile = playerHands[0].slotOf(winningTiles[0]);
					}
				}
				// Seat 0 has drawn and must discard, unless a claim animation, pending pong or
				// menu is active.
				if (playerHands[0].pendingTile() != -1 && !actionShown && !gangShown && !ponRequested && !actionMenu.enabled[0]) {
					if (playerStates[currentSeat].activeFlags[2]) {
						// While effect slot 2 is on, the pending tile is discarded without input
						// (when its value is above 9) and the slot's count drops by one per turn.
						if (playerHands[0].pendingTile() > 9) {
							playerHands[0].setPendingSlot(16);
							scoreFlags[23] = false;
							claimedTiles[0] = -1;
							claimedTiles[1] = -1;
							playerHands[0].sortHand();
							for (int i = 0; i < 5; i++) {
								actionLog[i] = 0;
							}
							searchStage = 1;
							claimCount = 0;
						}
						playerStates[currentSeat].speeds[2]--;
						if (playerStates[currentSeat].speeds[2] == 0) {
							playerStates[currentSeat].activeFlags[2] = false;
						}
					} else {
						if (app.action != 0) {
							switch (app.action) {
								case Canvas.UP:
								case 52:
									moveHandCursor(-1);
									break;
								case Canvas.DOWN:
								case 54:
									moveHandCursor(1);
									break;
								case Canvas.FIRE:
								case Canvas.KEY_NUM5:
									// FIRE discards the slot under the cursor. All claim search
									// state is cleared so stage 1 starts fresh for the new held
									// tile.
									if (playerHands[0].pendingTile() > 9) {
										playerHands[0].setPendingSlot(cursorIndex);
										scoreFlags[23] = false;
										claimedTiles[0] = -1;
										claimedTiles[1] = -1;
										playerHands[0].sortHand();
										for (int i = 0; i < 5; i++) {
											actionLog[i] = 0;
										}
										searchStage = 1;
										claimCount = 0;
									}
									break;
							}
						}
						app.action = 0;
						updateCursorPosition();
					}
				}
				// A held tile stays in place while selectActionForTile resolves claims. Stage 6
				// advances stepCounter, so after two such frames (0 to 1 to 2) the tile goes to
				// the discard pile and seat 1 takes the turn.
				if (playerHands[0].holdingTile() != -1) {
					if (stepCounter > 1) {
						layoutPendingTile();
						claimedTiles[0] = -1;
						claimedTiles[1] = -1;
						discardPile.record(playerHands[0].holdingTile());
						playerHands[0].discardPending();
						GameScreen.sound.play("/sound/getcard.mid", "audio/midi", 1, true);
						currentSeat = 1;
						stepCounter = 0;
						scoreFlags[23] = false;
						searchStage = 1;
						searchOffset = 1;
					} else {
						selectActionForTile();
					}
				}
			} else {
				// Turn of seat 1, 2 or 3. The dirty flag limits the effect roll to once per seat
				// until waitCounter clears it. A seat that rolls an effect pauses play for phase
				// 20 and picks a random target, except for script values 6 to 8 or above 10.
				discardedThisTurn = false;
				if (!playerStates[currentSeat].dirty) {
					playerStates[currentSeat].dirty = true;
					pushAction(6, currentSeat);
					if (playerStates[currentSeat].hidden) {
						if (playerStates[currentSeat].extraData[1] > 5 && playerStates[currentSeat].extraData[1] < 9 || playerStates[currentSeat].extraData[1] > 10) {
							selectedPlayer = -1;
						} else {
							selectedPlayer = randomOtherSeat(currentSeat);
						}
						resultMode = 9;
						phase = 20;
					}
				}
				if (playerHands[currentSeat].pendingTile() == -1 && playerHands[currentSeat].holdingTile() == -1) {
					if (wallDeck.getRemaining() == 0) {
						phase = 11;
						GameScreen.sound.stop();
						actionSprite = null;
					} else {
						int i = -1;
						// Chance that the draw goes through chooseDiscard and drawMatching rises
						// with seat 0's money: money / 1000 percent. 30000 gives a 30% chance, and
						// 100000 or more gives it every time.
						if (Math.abs(random.nextInt()) % 100 < playerScores[0] / 1000) {
							i = playerHands[currentSeat].chooseDiscard();
						}
						if (i != -1) {
							playerHands[currentSeat].setPending(wallDeck.drawMatching(currentSeat, i));
						} else if (playerStates[currentSeat].activeFlags[4]) {
							Math.abs(random.nextInt());
							if (0 == 0) {
								int choice;
								if ((choice = playerHands[currentSeat].chooseDiscard()) != -1) {
									playerHands[currentSeat].setPending(wallDeck.drawMatching(currentSeat, choice));
								} else {
									playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
								}
							} else {
								playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
							}
							playerStates[currentSeat].speeds[4]--;
							if (playerStates[currentSeat].speeds[4] <= 0) {
								playerStates[currentSeat].activeFlags[4] = false;
							}
						} else {
							playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
						}
						// Values above 49 are moved to the melds and replaced while the wall has
						// tiles, and scoreFlags[23] is set. If the wall runs out on such a tile,
						// the round ends as a draw.
						while (playerHands[currentSeat].pendingTile() > 49 && wallDeck.getRemaining() > 0) {
							playerHands[currentSeat].moveToMeld(playerHands[currentSeat].pendingTile());
							playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
							scoreFlags[23] = true;
						}
						if (playerHands[currentSeat].pendingTile() > 49 && wallDeck.getRemaining() == 0) {
							phase = 11;
							GameScreen.sound.stop();
							actionSprite = null;
						}
					}
				} else {
					// Decision for the drawn tile. Effect slot 2 forces it to be discarded.
					// Otherwise a winning tile ends the round as a win with no discarder.
					// Otherwise replacementFor picks the slot to give up.
					if (playerHands[currentSeat].pendingTile() != -1) {
						if (playerStates[currentSeat].activeFlags[2]) {
							playerStates[currentSeat].speeds[2]--;
							if (playerStates[currentSeat].speeds[2] == 0) {
								playerStates[currentSeat].activeFlags[2] = false;
							}
							playerHands[currentSeat].setPendingSlot(16);
							playerHands[currentSeat].sortHand();
							searchStage = 1;
							for (int i = 0; i < 5; i++) {
								actionLog[i] = 0;
							}
							claimCount = 0;
						} else if (playerHands[currentSeat].canWin(playerHands[currentSeat].pendingTile())) {
							winnerSeat = currentSeat;
							loserSeat = 4;
							settleScore();
							phase = 11;
							GameScreen.sound.stop();
							actionSprite = null;
						} else {
							playerHands[currentSeat].setPendingSlot(playerHands[currentSeat].replacementFor(playerHands[currentSeat].pendingTile()));
							playerHands[currentSeat].sortHand();
							searchStage = 1;
							for (int i = 0; i < 5; i++) {
								actionLog[i] = 0;
							}
							claimCount = 0;
						}
						app.action = 0;
						scoreFlags[23] = false;
					}
					// After more than two frames the held tile goes to the discard pile and play
					// passes clockwise to (currentSeat + 1) % 4. Claims are only searched while
					// seat 0's claim menu is not already open.
					if (playerHands[currentSeat].holdingTile() != -1) {
						if (stepCounter > 2) {
							discardPile.record(playerHands[currentSeat].holdingTile());
							playerHands[currentSeat].discardPending();
							GameScreen.sound.play("/sound/getcard.mid", "audio/midi", 1, true);
							currentSeat = (currentSeat + 1) % 4;
							stepCounter = 0;
							searchStage = 0;
							searchOffset = 1;
						} else if (!actionMenu.isFirstEnabled()) {
							selectActionForTile();
						}
					}
				}
			}
		}
		// Pause menu with three items: 0 resume, 1 volume, 2 leave. The two dialogs it opens take
		// the input before the menu itself does.
		if (phase == 10) {
			if (menuBackground == null) {
				try {
					menuBackground = app.resources.loadSprite("/menu/menu_bg.png");
					menuBackground.setPosition(originX + (boardWidth - menuBackground.getWidth()) / 2, originY + (boardHeight - menuBackground.getHeight()) / 2);
				} catch (Exception exception) {
				}
			}
			if (menuItems == null) {
				try {
					menuItems = app.resources.loadSpriteSheet("/menu/menu_game.png", 6, 1);
				} catch (Exception exception) {
				}
			}
			// Leave dialog. FIRE on item 0 exits to the main screen. FIRE then falls through into
			// the -6 case, so confirming either item closes the dialog. UP/DOWN (or 50/56,
			// KEY_NUM2/KEY_NUM8) toggle between items 0 and 1.
			if (volumeMenuSprites != null) {
				switch (app.action) {
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						if (menuIndex == 0) {
							exitToMenu();
						}
						menuIndex = 0;
					case -6:
						volumeMenuSprites = null;
						break;
					case Canvas.UP:
					case 50:
						if (menuIndex == 0) {
							menuIndex = 1;
							break;
						}
						menuIndex--;
						break;
					case Canvas.DOWN:
					case 56:
						if (menuIndex == 1) {
							menuIndex = 0;
							break;
						}
						menuIndex++;
						break;
				}
				app.action = 0;
			} else if (volumeBackground == null) {
				switch (app.action) {
					case -6:
						menuIndex = 0;
						menuBackground = null;
						menuItems = null;
						phase = 9;
						break;
					case Canvas.LEFT:
					case 56:
						if (menuIndex == 2) {
							menuIndex = 0;
							break;
						}
						menuIndex++;
						break;
					case Canvas.RIGHT:
					case 50:
						if (menuIndex == 0) {
							menuIndex = 2;
							break;
						}
						menuIndex--;
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						if (menuIndex == 0) {
							menuBackground = null;
							menuItems = null;
							phase = 9;
							break;
						}
						if (menuIndex == -1) {
							skillPanel.setSkillId(0);
							skillPanel.loadSprites();
							GameScreen.setIconsVisible(false);
							renderFrame();
							skillPanel.runLoop();
							break;
						}
						if (menuIndex == 1) {
							if (volumeBackground == null) {
								volumeBackground = app.resources.loadSprite("/menu/volume.png");
								volumeBar = app.resources.loadSpriteSheet("/menu/volume_bar.png", 1, 6);
								volumeBackground.setPosition((getWidth() - volumeBackground.getWidth()) / 2, (getHeight() - volumeBackground.getHeight()) / 2);
							}
							break;
						}
						if (menuIndex == 2) {
							if (volumeMenuSprites == null) {
								volumeMenuSprites = new Sprite[3];
								volumeMenuSprites[0] = app.resources.loadSprite("/buyinfo/skillBuyTip.png");
								volumeMenuSprites[0].setPosition(originX + (boardWidth - volumeMenuSprites[0].getWidth()) / 2, originY + (boardHeight - volumeMenuSprites[0].getHeight()) / 2);
								volumeMenuSprites[1] = app.resources.loadSprite("/menu/menu_leaveTip.png");
								volumeMenuSprites[1].setPosition(volumeMenuSprites[0].getX() + 30, volumeMenuSprites[0].getY() + 10);
								volumeMenuSprites[2] = app.resources.loadSpriteSheet("/buyinfo/buySelect.png", 2, 2);
							}
							menuIndex = 0;
						}
						break;
				}
				app.action = 0;
			} else if (app.action != 0) {
				switch (app.action) {
					case -6:
						volumeBackground = null;
						volumeBar = null;
						break;
					case Canvas.UP:
					case 52:
						GameScreen.sound.adjustVolume(-1);
						break;
					case Canvas.DOWN:
					case 54:
						GameScreen.sound.adjustVolume(1);
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						volumeBackground = null;
						volumeBar = null;
						break;
				}
				app.action = 0;
			}
		}
		// Picks the banner: a draw when the wall is empty with no winner, a self-draw when nobody
		// discarded, otherwise a discard win. Either win also vibrates the device for one second.
		if (phase == 11) {
			tilePointSprite = null;
			tileFrameSprite = null;
			if (actionSprite == null) {
				if (wallDeck.getRemaining() == 0 && winnerSeat == 4) {
					actionSprite = app.resources.loadSprite("/game/action_nowim.png");
				} else if (loserSeat == 4) {
					actionSprite = app.resources.loadSprite("/game/action_selfwin.png");
					GameScreen.display.vibrate(1000);
				} else {
					actionSprite = app.resources.loadSpriteSheet("/game/hu_big.png", 1, 2);
					GameScreen.display.vibrate(1000);
				}
			}
			// stepCounter is advanced by renderFrame while the banner animates, so this phase ends
			// 40 frames after rendering starts counting.
			if (stepCounter >= 40) {
				actionSprite = null;
				tableSprite = null;
				tableSprite = app.resources.loadSprite("/game/showtile_bg.png");
				phase = 13;
				stepCounter = 0;
				app.action = 0;
			}
		}
		// Second in-game menu with three items, clamped at 0 and 2 rather than wrapping. Item 0
		// picks an effect, 1 opens skill panel 0, 2 shows all hands in phase 18.
		if (phase == 12) {
			if (menuBackground == null) {
				try {
					menuBackground = app.resources.loadSprite("/menu/menu_bg.png");
					menuBackground.setPosition(originX + (boardWidth - menuBackground.getWidth()) / 2, originY + (boardHeight - menuBackground.getHeight()) / 2);
				} catch (Exception exception) {
				}
			}
			if (menuItems == null) {
				try {
					menuItems = app.resources.loadSpriteSheet("/menu/menu_game_2.png", 6, 1);
				} catch (Exception exception) {
				}
			}
			if (app.action != 0) {
				switch (app.action) {
					case -6:
						phase = 9;
						menuBackground = null;
						menuItems = null;
						menuIndex = 0;
						break;
					case Canvas.LEFT:
					case 56:
						menuIndex++;
						if (menuIndex > 2) {
							menuIndex = 2;
						}
						break;
					case Canvas.RIGHT:
					case 50:
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = 0;
						}
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						if (menuIndex == 0) {
							GameScreen.setIconsVisible(false);
							renderFrame();
							skillPanel.setSkillId(2);
							skillPanel.loadSprites();
							playerStates[0].extraData = skillPanel.runLoop();
							if (playerStates[0].extraData != null) {
								// Effect values 0 to 5 or 10 need only a target seat. Value 9 also
								// needs a tile row, starting at the first occupied row of seat 3.
								// Any other value plays at once in phase 20 with no target.
								if (playerStates[0].extraData[1] >= 0 && playerStates[0].extraData[1] <= 5 || playerStates[0].extraData[1] == 10) {
									selectedPlayer = 3;
									selectionMode = 1;
									phase = 19;
								} else if (playerStates[0].extraData[1] == 9) {
									selectedPlayer = 3;
									selectionMode = 2;
									selectedTileRow = (byte) (16 - playerHands[selectedPlayer].count());
									phase = 19;
								} else {
									selectedPlayer = -1;
									selectionMode = 0;
									phase = 20;
									playerStates[0].hidden = true;
									resultMode = 9;
								}
							}
						} else if (menuIndex == 1) {
							skillPanel.setSkillId(0);
							skillPanel.loadSprites();
							GameScreen.setIconsVisible(false);
							renderFrame();
							skillPanel.runLoop();
							playerScores[0] = GameScreen.money;
						} else if (menuIndex == 2) {
							tableSprite = null;
							System.gc();
							tableSprite = app.resources.loadSprite("/game/showtile_bg.png");
							app.action = 0;
							phase = 18;
						}
						menuBackground = null;
						menuItems = null;
						menuIndex = 0;
						break;
				}
				app.action = 0;
			}
		}
		// FIRE ends the reveal. With no winner it skips scoring and goes straight to phase 16;
		// otherwise it loads the score sprites. Phase 14 starts at step 2, so the first fan line
		// appears 8 frames later.
		if (phase == 13) {
			if (actionSprite == null) {
				actionSprite = app.resources.loadSpriteSheet("/game/hu_small.png", 1, 3);
			}
			if (playerAvatarSprite == null) {
				playerAvatarSprite = app.resources.loadSpriteSheet("/game/allplayer.png", 1, 4);
			}
			if (avatarNameSprite == null) {
				avatarNameSprite = app.resources.loadSpriteSheet("/buyinfo/word_avName.png", 8, 2);
			}
			if (app.action == Canvas.FIRE) {
				tableSprite = null;
				avatarNameSprite = null;
				System.gc();
				GameScreen.sound.stop();
				if (winnerSeat == 4) {
					phase = 16;
				} else {
					GameScreen.sound.play("/sound/select.mid", "audio/midi", 1, false);
					tableSprite = app.resources.loadSprite("/count/count_table.png");
					countDigitsSprite = app.resources.loadSpriteSheet("/count/count.png", 5, 7);
					countArrowSprite = app.resources.loadSpriteSheet("/count/count_arrow.png", 1, 2);
					scoreDigitsSprite = app.resources.loadSpriteSheet("/count/count2.png", 29, 1);
					phase = 14;
					stepCounter = 2;
				}
				System.gc();
			}
			app.action = 0;
		}
		if (phase == 14) {
			if (stepCounter % 10 == 0 && scoreListIndex < scoreItemCount) {
				scoreListIndex++;
				if (scoreListIndex > 5) {
					scoreListOffset = scoreListIndex - 5;
				}
			}
			// Any key while lines are still appearing reveals them all at once, and the key is
			// consumed so it does not also scroll or leave.
			if (scoreListIndex < scoreItemCount && app.action != 0) {
				scoreListIndex = scoreItemCount;
				if (scoreListIndex > 5) {
					scoreListOffset = scoreListIndex - 5;
				}
				app.action = 0;
			}
			if (scoreListIndex < scoreItemCount) {
				stepCounter++;
			}
			// LEFT and RIGHT scroll the five-line window within the list; FIRE moves on to the
			// score table.
			if (app.action != 0) {
				switch (app.action) {
					case Canvas.LEFT:
						if (scoreListOffset + 4 < scoreItemCount - 1) {
							scoreListOffset++;
						}
						break;
					case Canvas.RIGHT:
						if (scoreListOffset != 0) {
							scoreListOffset--;
						}
						break;
					case Canvas.FIRE:
						phase = 15;
						lineSprite = null;
						lineSprite = app.resources.loadSprite("/count/line.png");
						break;
				}
				app.action = 0;
			}
		}
		// Any key ends the match, with GameScreen.state set to 2, if round 4 or later was not won
		// by the dealer or seat 0 has no money left. Otherwise the next round starts.
		if (phase == 15 && app.action != 0) {
			if (roundNumber >= 4 && dealerSeat != winnerSeat) {
				exitRequested = true;
				GameScreen.state = 2;
			} else if (playerScores[0] <= 0) {
				exitRequested = true;
				GameScreen.state = 2;
			} else {
				phase = 16;
			}
			app.action = 0;
		}
		// The dealer seat moves on, and the round number rises, when someone other than the dealer
		// wins, or when there is no winner but the wall is not empty. Otherwise the dealer stays
		// and dealerStreak rises.
		if (phase == 16) {
			if (winnerSeat != dealerSeat && (winnerSeat != 4 || wallDeck.getRemaining() > 0)) {
				dealerStreak = 0;
				roundNumber++;
				dealerSeat = (dealerSeat + 1) % 4;
				currentSeat = 0;
			} else {
				dealerStreak++;
			}
			wallDeck.shuffle();
			playerHands[0].reset();
			playerHands[1].reset();
			playerHands[2].reset();
			playerHands[3].reset();
			discardPile.reset();
			resetRound();
			phase = 0;
			actionMenu.reset();
			// Effects end with the round except slot 0, which is kept on every seat.
			for (byte seat = 0; seat < playerStates.length; seat++) {
				for (byte skill = 0; skill < playerStates[seat].activeFlags.length; skill++) {
					if (skill != 0) {
						playerStates[seat].activeFlags[skill] = false;
					}
				}
			}
			baseScore = 100;
			fanMultiplier = 50;
			GameScreen.saveData.save("money", new int[]{GameScreen.money, GameScreen.moneyBonus});
		}
		// Hand view: any key returns to play and swaps the reveal background back to the table.
		if (phase == 18) {
			if (playerAvatarSprite == null) {
				try {
					playerAvatarSprite = app.resources.loadSpriteSheet("/game/allplayer.png", 1, 4);
				} catch (Exception exception) {
				}
			}
			if (playerAvatarActiveSprite == null) {
				playerAvatarActiveSprite = app.resources.loadSpriteSheet("/game/allplayer_2.png", 1, 4);
			}
			if (avatarNameSprite == null) {
				avatarNameSprite = app.resources.loadSpriteSheet("/buyinfo/word_avName.png", 8, 2);
			}
			if (app.action != 0) {
				phase = 9;
				tableSprite = null;
				loadTableSprite();
				System.gc();
				app.action = 0;
			}
		}
		// Choosing the effect target. UP/DOWN move the tile row in mode 2, and LEFT/RIGHT move
		// between seats 1 and 3; seat 0 cannot be chosen.
		if (phase == 19) {
			if (playerAvatarSprite == null) {
				try {
					playerAvatarSprite = app.resources.loadSpriteSheet("/game/allplayer.png", 1, 4);
				} catch (Exception exception) {
				}
			}
			if (playerAvatarActiveSprite == null) {
				playerAvatarActiveSprite = app.resources.loadSpriteSheet("/game/allplayer_2.png", 1, 4);
			}
			if (selectArrowSprite == null) {
				selectArrowSprite = app.resources.loadSprite("/game/selectArrow.png");
			}
			if (wordUseSprite == null) {
				wordUseSprite = app.resources.loadSprite("/game/word_use.png");
				wordUseSprite.setPosition(originX + boardWidth - wordUseSprite.getWidth(), originY + boardHeight - wordUseSprite.getHeight());
			}
			if (avatarNameSprite == null) {
				avatarNameSprite = app.resources.loadSpriteSheet("/buyinfo/word_avName.png", 8, 2);
			}
			if (app.action != 0 && !tileTargetMode) {
				switch (app.action) {
					case Canvas.UP:
						if (selectionMode == 2) {
							selectedTileRow--;
							if (selectedTileRow < 16 - playerHands[selectedPlayer].count()) {
								selectedTileRow = (byte) (16 - playerHands[selectedPlayer].count());
							}
						}
						break;
					// Going below seat 1 snaps back to seat 1 and keeps the current tile row.
					case Canvas.LEFT:
						selectedPlayer--;
						if (selectedPlayer <= 0) {
							selectedPlayer = 1;
							break;
						}
						selectedTileRow = (byte) (16 - playerHands[selectedPlayer].count());
						break;
					case Canvas.RIGHT:
						selectedPlayer++;
						if (selectedPlayer > 3) {
							selectedPlayer = 3;
							break;
						}
						selectedTileRow = (byte) (16 - playerHands[selectedPlayer].count());
						break;
					case Canvas.DOWN:
						if (selectionMode == 2) {
							selectedTileRow++;
							if (selectedTileRow > 15) {
								selectedTileRow = 15;
							}
						}
						break;
					// Effects other than 9 and 10 apply at once through phase 20. Effects 9 and 10
					// first reveal the target's tiles through tileTargetMode.
					case Canvas.FIRE:
						if (playerStates[0].extraData[1] != 9 && playerStates[0].extraData[1] != 10) {
							tileTargetMode = false;
							phase = 20;
							playerStates[0].hidden = true;
							resultMode = 9;
							tableSprite = null;
							loadTableSprite();
							tileFrame2Sprite = null;
							wordBeforeStart = null;
							wordBeforeTip = null;
							playerAvatarSprite = null;
							playerAvatarActiveSprite = null;
							wordUseSprite = null;
							selectArrowSprite = null;
							avatarNameSprite = null;
							System.gc();
							break;
						}
						tileTargetMode = true;
						break;
				}
				app.action = 0;
			}
		}
	}

	/**
	 * Stops the sound, sets GameScreen.state to 2 and ends runGameLoop after this frame.
	 */
	private void exitToMenu() {
		GameScreen.sound.stop();
		exitRequested = true;
		GameScreen.state = 2;
	}

	/**
	 * Checks rows 15 down to 8 of the seat chosen by stepCounter / 8 and replaces any value of 50
	 * or more with a fresh wall tile; the dealer's pending slot 16 is checked too. After a
	 * replacement it returns so the sprite stays over that seat. If nothing was replaced, it jumps
	 * 8 steps to the next seat in the same frame, stopping at 248.
	 */
	private void scanMelds() {
		while (true) {
			int i = 0;
			int j = stepCounter / 8;
			for (int k = 15; k >= 8; k--) {
				if (playerHands[(dealerSeat + j) % 4].tileAt(k) >= 50) {
					playerHands[(dealerSeat + j) % 4].removeTile(k);
					playerHands[(dealerSeat + j) % 4].replaceTile(wallDeck.drawTile((dealerSeat + j) % 4), k);
					i = 1;
				}
				if (playerHands[dealerSeat].pendingTile() >= 50) {
					playerHands[dealerSeat].removeTile(16);
					playerHands[dealerSeat].replaceTile(wallDeck.drawTile(dealerSeat), 16);
					i = 1;
				}
			}
			if (i != 0 || stepCounter >= 248) {
				return;
			}
			stepCounter += 8;
		}
	}

	/**
	 * Slot 16 uses the pending-tile spot. Any other slot stacks down the hand column, so row 3
	 * lands at originY + 3 times the tile height, because the 2 px offset and the -2 margin
	 * cancel.
	 */
	private void updateCursorPosition() {
		if (tilePointSprite != null) {
			if (cursorIndex == 16) {
				pointerX = originX + handOffsets[1][0] - 2;
				pointerY = originY + handOffsets[1][1] - 2;
				return;
			}
			pointerX = originX + handOffsets[0][0] - 2;
			pointerY = originY + handOffsets[0][1] + cursorIndex * handTileSprite.getHeight() - 2;
		}
	}

	/**
	 * Places the frame on the pending slot and the pointer 25 px to its right, the rest spot the
	 * bob in renderFrame swings around.
	 */
	private void layoutPendingTile() {
		if (tileFrameSprite != null) {
			tileFrameSprite.setPosition(originX + handOffsets[1][0] - 2, originY + handOffsets[1][1] - 2);
			if (tilePointSprite != null) {
				tilePointSprite.setPosition(tileFrameSprite.getX() + 25, tileFrameSprite.getY());
			}
		}
	}

	/**
	 * Steps through slots 0 to 16 with wrap-around, stopping only on a slot holding one of the
	 * five winningTiles. The byte cast keeps selectedTile in byte range during the step.
	 */
	private void moveTileCursor(int i) {
		do {
			if (selectedTile == 0 && i == -1) {
				selectedTile = 16;
			} else if (selectedTile == 16 && i == 1) {
				selectedTile = 0;
			} else {
				selectedTile = (byte) (selectedTile + i);
			}
		} while (selectedTile != playerHands[0].slotOf(winningTiles[0]) && selectedTile != playerHands[0].slotOf(winningTiles[1]) && selectedTile != playerHands[0].slotOf(winningTiles[2]) && selectedTile != playerHands[0].slotOf(winningTiles[3]) && selectedTile != playerHands[0].slotOf(winningTiles[4]));
	}

	/**
	 * Cycles rows 0 to 2 with wrap-around, skipping rows whose first slot is -1.
	 */
	private void moveClaimCursor(int i) {
		do {
			if (chowIndex == 0 && i == -1) {
				chowIndex = 2;
			} else if (chowIndex == 2 && i == 1) {
				chowIndex = 0;
			} else {
				chowIndex += i;
			}
		} while (claimOptions[chowIndex][0] == -1);
	}

	/**
	 * Plays a claim animation for seat i with actionSprite frame `frame`. Advance result 1 is the
	 * hold: at hold 1 it plays action_<frame>.mid and places the sprite, and at holdTime it hides
	 * the sprite and lets the discarding seat enter. When both avatars finish (result 2),
	 * actionShown is cleared so the caller applies the claim on a later frame.
	 */
	private void applyActionChoice(int i, int frame) {
		if (musicPending) {
			if (i == activePlayer) {
				activePlayer = -1;
			}
			playerStates[i].entering = true;
			musicPending = false;
		}
		switch (playerStates[i].advance(true)) {
			case 1:
				actionSprite.setFrame(frame);
				if (playerStates[i].holdCount == 1) {
					GameScreen.sound.play("/sound/action_" + frame + ".mid", "audio/midi", 1, true);
					actionSprite.setPosition(originX + avatarPositions[i][0], originY + avatarPositions[i][1]);
				} else if (playerStates[i].holdCount == playerStates[i].holdTime) {
					actionSprite.setPosition(-100, -100);
					GameScreen.sound.stop();
					if (activePlayer != -1) {
						playerStates[activePlayer].entering = true;
					}
				}
				break;
			case 2:
				if (!playerStates[i].leaving && activePlayer == -1) {
					actionShown = false;
					activePlayer = -1;
					musicPending = true;
				}
				break;
		}
		if (activePlayer != -1) {
			switch (playerStates[activePlayer].advance(true)) {
				case -1:
				case 0:
				case 1:
					return;
				case 2:
					if (!playerStates[activePlayer].leaving) {
						actionShown = false;
						activePlayer = -1;
						musicPending = true;
					}
					break;
			}
		}
	}

	/**
	 * Draws for currentSeat. Effect slot 4 steers the draw through chooseDiscard and drawMatching
	 * and counts down its turns. Values above 49 are moved out and replaced as in phase 9. For
	 * seat 0 it then opens menu entry 4 and/or 3. Entry 3 is checked last, so a possible win takes
	 * the selection.
	 */
	private void dealNextTile() {
		if (playerStates[currentSeat].activeFlags[4]) {
			Math.abs(random.nextInt());
			if (0 == 0) {
				int i;
				if ((i = playerHands[currentSeat].chooseDiscard()) != -1) {
					playerHands[currentSeat].setPending(wallDeck.drawMatching(currentSeat, i));
				} else {
					playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
				}
			} else {
				playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
			}
			playerStates[currentSeat].speeds[4]--;
			if (playerStates[currentSeat].speeds[4] <= 0) {
				playerStates[currentSeat].activeFlags[4] = false;
			}
		} else {
			playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
		}
		if (wallDeck.getRemaining() >= 0) {
			while (playerHands[currentSeat].pendingTile() > 49 && wallDeck.getRemaining() > 0) {
				playerHands[currentSeat].moveToMeld(playerHands[currentSeat].pendingTile());
				playerHands[currentSeat].setPending(wallDeck.drawTile(currentSeat));
				scoreFlags[23] = true;
			}
			if (playerHands[currentSeat].pendingTile() > 49 && wallDeck.getRemaining() == 0) {
				phase = 11;
				GameScreen.sound.stop();
				actionSprite = null;
			}
			if (currentSeat == 0) {
				cursorIndex = 16;
				updateCursorPosition();
				winningTiles = playerHands[0].findWinningTiles(playerHands[0].pendingTile());
				if (winningTiles[0] != -1 && wallDeck.getRemaining() > 0 && !playerStates[currentSeat % 4].activeFlags[3]) {
					actionMenu.enable(4, true);
					selectedTile = playerHands[0].slotOf(winningTiles[0]);
					actionMenu.selected = 4;
				}
				if (playerHands[0].canWin(playerHands[0].pendingTile()) && !playerStates[currentSeat % 4].activeFlags[3]) {
					winTile = playerHands[0].pendingTile();
					actionMenu.enable(3, true);
					actionMenu.selected = 3;
				}
			}
		}
	}

	/**
	 * Steps through slots 0 to 16 with wrap-around, skipping slots whose tileAt is above 60 or
	 * whose tileValue is negative.
	 */
	private void moveHandCursor(int i) {
		do {
			if (i == -1) {
				if (cursorIndex == 0) {
					cursorIndex = 16;
				} else {
					cursorIndex--;
				}
			} else if (i == 1) {
				if (cursorIndex == 16) {
					cursorIndex = 0;
				} else {
					cursorIndex++;
				}
			}
		} while (playerHands[0].tileAt(cursorIndex) > 60 || playerHands[0].tileValue(cursorIndex) < 0);
	}

	// Stages 1 to 4 look for win, kong, pong and chow claims on the held tile; stage 5 resolves the logged claims.
	private void selectActionForTile() {
		// Stage 1 logs every seat that can win on the held tile, not just the first one. Seat 0's
		// win opens menu entry 3 unless it declined a win on this tile already. Effect slot 3
		// hides a seat from the check.
		if (searchStage == 1) {
			activePlayer = currentSeat;
			if (searchOffset == 0) {
				searchOffset++;
			}
			if (playerHands[(currentSeat + searchOffset) % 4].canWin(playerHands[currentSeat].holdingTile()) && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
				if ((currentSeat + searchOffset) % 4 == 0) {
					if (claimedTiles[1] == 1) {
						searchOffset++;
					} else {
						winTile = playerHands[currentSeat].holdingTile();
						actionMenu.enable(3, false);
						actionMenu.selected = 3;
						actionLog[claimCount] = searchStage * 10 + searchOffset;
						claimCount++;
						searchOffset++;
					}
				} else {
					actionLog[claimCount] = searchStage * 10 + searchOffset;
					claimCount++;
					searchOffset++;
				}
			} else {
				searchOffset++;
			}
			// After offset 3 the stage ends and the next one starts on the following frame at
			// offset 1.
			if (searchOffset == 4) {
				searchStage++;
				searchOffset = 1;
				return;
			}
		} else if (searchStage == 2) {
			// Stage 2: the first seat able to kong is logged and the search jumps straight to
			// stage 4, skipping pong. For seat 0 the menu offers entries 4 and 2 with 4 selected.
			if ((currentSeat + searchOffset) % 4 == 0) {
				if (playerHands[0].canKong(playerHands[currentSeat].holdingTile()) && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
					actionLog[claimCount] = searchStage * 10 + searchOffset;
					claimCount++;
					actionMenu.enable(4, false);
					actionMenu.enable(2, false);
					actionMenu.selected = 4;
					searchOffset = 1;
					searchStage = 4;
				} else {
					searchOffset++;
				}
			} else if (playerHands[(currentSeat + searchOffset) % 4].canKongDiscard(playerHands[currentSeat].holdingTile()) && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
				actionLog[claimCount] = searchStage * 10 + searchOffset;
				claimCount++;
				searchStage = 4;
				searchOffset = 1;
			} else {
				searchOffset++;
			}
			if (searchOffset == 4) {
				searchStage++;
				searchOffset = 1;
				return;
			}
		} else if (searchStage == 3) {
			// Stage 3: pong, checked the same way as kong. Seat 0 is skipped when it already
			// declined this tile.
			if ((currentSeat + searchOffset) % 4 == 0) {
				if (playerHands[currentSeat].holdingTile() != claimedTiles[0]) {
					if (playerHands[0].canPong(playerHands[currentSeat].holdingTile()) && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
						actionLog[claimCount] = searchStage * 10 + searchOffset;
						claimCount++;
						actionMenu.enable(2, false);
						actionMenu.selected = 2;
						searchStage = 4;
						searchOffset = 1;
					} else {
						searchOffset++;
					}
				} else {
					searchOffset++;
				}
			} else if (playerHands[(currentSeat + searchOffset) % 4].canPongDiscard(playerHands[currentSeat].holdingTile()) && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
				actionLog[claimCount] = searchStage * 10 + searchOffset;
				claimCount++;
				searchStage = 4;
				searchOffset = 1;
			} else {
				searchOffset++;
			}
			if (searchOffset == 4) {
				searchStage++;
				searchOffset = 1;
				return;
			}
		} else if (searchStage == 4) {
			// Stage 4 checks chow once, for the seat at offset 1 (the next player), and only for
			// tile values below 40. Any logged claim sets actionShown so stage 5 starts with the
			// animations.
			if (playerHands[currentSeat].holdingTile() < 40) {
				if ((currentSeat + searchOffset) % 4 == 0) {
					if (playerHands[0].findChow(playerHands[currentSeat].holdingTile()) != -1 && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
						actionLog[claimCount] = searchStage * 10 + searchOffset;
						claimCount++;
						actionMenu.enable(1, false);
						actionMenu.selected = 1;
					}
				} else {
					chowChoice = playerHands[currentSeat + searchOffset].pickChow(playerHands[currentSeat].holdingTile());
					if (chowChoice != 0 && !playerStates[(currentSeat + searchOffset) % 4].activeFlags[3]) {
						actionLog[claimCount] = searchStage * 10 + searchOffset;
						claimCount++;
					}
				}
			}
			searchStage = 5;
			searchOffset = 0;
			if (actionLog[0] != 0) {
				actionShown = true;
				actionSprite.setPosition(-100, -100);
				return;
			}
		} else {
			if (searchStage == 5) {
				// Stage 5 resolves one actionLog entry per frame. The tens digit is the stage and
				// the units digit the seat offset. A win by seats 1 to 3 ends the round at once,
				// paid by the discarder. A claim for seat 0 opens the menu (enabled[0]) and waits
				// for input.
				int i = actionLog[searchOffset] % 10;
				if (actionLog[searchOffset] / 10 == 1) {
					if ((currentSeat + i) % 4 == 0) {
						actionMenu.enabled[0] = true;
					} else {
						actionSprite = null;
						actionMenu.reset();
						loserSeat = currentSeat;
						winnerSeat = (currentSeat + actionLog[searchOffset] % 10) % 4;
						playerHands[winnerSeat].setPending(playerHands[loserSeat].holdingTile());
						settleScore();
						phase = 11;
						GameScreen.sound.stop();
						actionSprite = null;
					}
				}
				// A kong or pong by seats 1 to 3 first animates while actionShown is set. It then
				// consumes 4 or 3 of the tile and gives that seat the turn; a kong also drops two
				// wall tiles and draws a replacement.
				if (actionLog[searchOffset] / 10 == 2 || actionLog[searchOffset] / 10 == 3) {
					if ((currentSeat + i) % 4 == 0) {
						if (!actionMenu.enabled[2] && !actionMenu.enabled[4]) {
							searchOffset++;
						} else {
							actionMenu.enabled[0] = true;
						}
					} else {
						actionMenu.reset();
						if (actionLog[searchOffset] / 10 == 2) {
							if (actionShown) {
								applyActionChoice((currentSeat + i) % 4, 2);
							} else {
								TileCounts.consume(playerHands[currentSeat].holdingTile(), 4);
								playerHands[(currentSeat + i) % 4].kong(playerHands[currentSeat].holdingTile());
								wallDeck.discardTwo();
								playerHands[currentSeat].discardPending();
								playerHands[currentSeat].sortHand();
								currentSeat = (currentSeat + i) % 4;
								dealNextTile();
							}
						} else if (actionShown) {
							applyActionChoice((currentSeat + i) % 4, 0);
						} else {
							TileCounts.consume(playerHands[currentSeat].holdingTile(), 3);
							playerHands[(currentSeat + i) % 4].pongTile(playerHands[currentSeat].holdingTile());
							playerHands[currentSeat].discardPending();
							playerHands[currentSeat].sortHand();
							currentSeat = (currentSeat + i) % 4;
						}
					}
				}
				// A chow by seats 1 to 3 uses the chowChoice found in stage 4 to choose the two
				// slots.
				if (actionLog[searchOffset] / 10 == 4) {
					if ((currentSeat + i) % 4 == 0) {
						if (actionMenu.enabled[1]) {
							actionMenu.enabled[0] = true;
						} else {
							searchOffset++;
						}
					} else {
						if (actionShown) {
							applyActionChoice((currentSeat + i) % 4, 1);
						} else {
							int[] pair = {0, 0};
							TileCounts.decrementWithNeighbors(playerHands[currentSeat].holdingTile(), chowChoice);
							int[] slots = playerHands[(currentSeat + i) % 4].chowSlots(playerHands[currentSeat].holdingTile(), chowChoice);
							playerHands[(currentSeat + i) % 4].chow(playerHands[currentSeat].holdingTile(), slots[0], slots[1]);
							playerHands[currentSeat].discardPending();
							playerHands[currentSeat].sortHand();
							currentSeat = (currentSeat + i) % 4;
						}
						actionMenu.reset();
					}
				}
				// A 0 entry marks the end of the log and moves on to stage 6.
				if (actionLog[searchOffset] == 0) {
					searchStage = 6;
				}
				return;
			}
			// Stage 6 and above only count frames, which lets phase 9 discard the held tile once
			// stepCounter passes its limit.
			stepCounter++;
		}
	}

	/**
	 * Builds the flag set for winnerSeat, sums its fan, then moves money. In every branch the
	 * winner's gain equals the total paid by the others; effect slot 0 scales each share by 1 +
	 * (level + 1) * 0.2. Finally it saves seat 0's money and resets the stake.
	 */
	private void settleScore() {
		boolean flag = scoreFlags[23];
		scoreFlags = playerHands[winnerSeat].scoreFlagsFor(winTile);
		scoreFlags[23] = flag;
		// A win by a non-dealer on a discard from another non-dealer ends the dealer's streak.
		if (winnerSeat != dealerSeat && loserSeat != 4 && loserSeat != dealerSeat) {
			dealerStreak = 0;
		}
		if (dealerStreak > 0) {
			scoreFlags[20] = true;
		} else {
			dealerStreak = 0;
		}
		if (dealerSeat == winnerSeat || loserSeat == dealerSeat || loserSeat == 4) {
			scoreFlags[19] = true;
		}
		if (loserSeat == 4) {
			scoreFlags[21] = true;
		}
		if (scoreFlags[21] && scoreFlags[22]) {
			scoreFlags[26] = true;
		}
		// Flag 0 marks a win before any discard. With one to three discards, flag 1 is set for a
		// self-draw and flag 3 for a discard win.
		if (discardPile.getHistoryCount() == 0) {
			scoreFlags[0] = true;
		} else if (discardPile.getHistoryCount() < 4) {
			if (scoreFlags[21]) {
				scoreFlags[1] = true;
			} else {
				scoreFlags[3] = true;
			}
		}
		if (wallDeck.getRemaining() <= 0 && loserSeat == 4) {
			scoreFlags[24] = true;
		}
		if (playerHands[winnerSeat].flowerCount() == 8) {
			if (winnerSeat == currentSeat) {
				scoreFlags[9] = true;
			} else {
				scoreFlags[10] = true;
			}
		}
		if (playerHands[winnerSeat].hasFanAt(40 + windRowFrame)) {
			scoreFlags[30] = true;
		}
		// The argument is |(dealerSeat + turnOrder.currentIndex()) % 4 - winnerSeat|. For example,
		// dealer 1, index 2 and winner 0 give 3.
		scoreFlags[31] = playerHands[winnerSeat].hasSeatBonus(Math.abs((dealerSeat + turnOrder.currentIndex()) % 4 - winnerSeat));
		scoreItemCount = 0;
		scoreListOffset = 0;
		for (int i = 0; i < 32; i++) {
			if (scoreFlags[i]) {
				scoreItemCount++;
			}
		}
		for (int i = 0; i < 32; i++) {
			if (i == 0) {
				totalFan = 0;
			}
			if (scoreFlags[i]) {
				totalFan += scoreForTurn(i);
			}
		}
		byte i = 0;
		while (i < 4) {
			scoreDeltas[i] = 0;
			i++;
		}
		// Dealer self-draw: the winner gets 3 * (base + fan * multiplier) and each other seat pays
		// one share. For example, base 100, multiplier 50 and fan 5 give +1050 and -350 three
		// times.
		if (loserSeat == 4) {
			if (winnerSeat == dealerSeat) {
				byte seat = 0;
				while (true) {
					if (seat >= 4) {
						break;
					}
					if (seat == winnerSeat) {
						scoreDeltas[seat] = baseScore * 3 + totalFan * 3 * fanMultiplier;
						if (playerStates[winnerSeat].activeFlags[0]) {
							// Compound assignment truncates the double back to int. At level 1,
							// +350 becomes 490 and -350 becomes -490, so the same factor scales
							// losses as well.
							scoreDeltas[seat] += scoreDeltas[seat] * ((playerStates[winnerSeat].delays[0] + 1) * 0.2);
						}
						playerScores[seat] += scoreDeltas[seat];
					} else {
						scoreDeltas[seat] = -1 * (baseScore + totalFan * fanMultiplier);
						if (playerStates[winnerSeat].activeFlags[0]) {
							scoreDeltas[seat] += scoreDeltas[seat] * ((playerStates[winnerSeat].delays[0] + 1) * 0.2);
						}
						playerScores[seat] += scoreDeltas[seat];
					}
					seat++;
				}
			} else {
				// Non-dealer self-draw: the 2 * streak + 1 dealer fan comes out of every share and
				// is charged again to the dealer alone. With streak 0 and fan 5, the winner gets
				// 300 + (15 - 2) * 50 = 950; the two others pay 300 and the dealer pays 350.
				byte seat = 0;
				while (true) {
					if (seat >= 4) {
						break;
					}
					if (seat == winnerSeat) {
						scoreDeltas[seat] = baseScore * 3 + (totalFan * 3 - ((dealerStreak << 1) + 1 << 1)) * fanMultiplier;
						if (playerStates[winnerSeat].activeFlags[0]) {
							scoreDeltas[seat] += scoreDeltas[seat] * ((playerStates[winnerSeat].delays[0] + 1) * 0.2);
						}
						playerScores[seat] += scoreDeltas[seat];
					} else {
						scoreDeltas[seat] = -1 * (baseScore + (totalFan - ((dealerStreak << 1) + 1)) * fanMultiplier);
						if (seat == dealerSeat) {
							scoreDeltas[seat] -= ((dealerStreak << 1) + 1) * fanMultiplier;
						}
						if (playerStates[winnerSeat].activeFlags[0]) {
							scoreDeltas[seat] += scoreDeltas[seat] * ((playerStates[winnerSeat].delays[0] + 1) * 0.2);
						}
						playerScores[seat] += scoreDeltas[seat];
					}
					seat++;
				}
			}
		} else {
			// Discard win: only the discarder pays, one share of base + fan * multiplier.
			byte seat = 0;
			while (seat < 4) {
				if (seat == winnerSeat) {
					scoreDeltas[seat] = baseScore + totalFan * fanMultiplier;
					if (playerStates[winnerSeat].activeFlags[0]) {
						scoreDeltas[seat] += scoreDeltas[seat] * ((playerStates[winnerSeat].delays[0] + 1) * 0.2);
					}
					playerScores[seat] += scoreDeltas[seat];
				} else if (seat == loserSeat) {
					scoreDeltas[seat] = -1 * (baseScore + totalFan * fanMultiplier);
					if (playerStates[winnerSeat].activeFlags[0]) {
						scoreDeltas[seat] += scoreDeltas[seat] * ((playerStates[winnerSeat].delays[0] + 1) * 0.2);
					}
					playerScores[seat] += scoreDeltas[seat];
				}
				seat++;
			}
		}
		GameScreen.money = playerScores[0];
		baseScore = 100;
		fanMultiplier = 50;
		GameScreen.saveData.save("money", new int[]{GameScreen.money, GameScreen.moneyBonus});
	}

	/**
	 * Paints the table, then layers each phase's elements in a fixed order so later blocks cover
	 * earlier ones. It finishes with black bars above and below the table and flushes the
	 * graphics. It also moves some state on (phase 11 steps, phase 19 timeout, phase 20 seat
	 * playback), so it must run once per update.
	 */
	private void renderFrame() {
		if (tableSprite != null) {
			tableSprite.setPosition(originX, originY);
			tableSprite.paint(graphics);
		}
		// Pre-round text sprites, each centred on the table and loaded once. The start text shows
		// only on the match's first hand.
		if (phase == 0) {
			if (tileFrame2Sprite == null) {
				tileFrame2Sprite = app.resources.loadSprite("/game/word_beforeSkill.png");
				tileFrame2Sprite.setPosition(tableSprite.getX() + (tableSprite.getWidth() - tileFrame2Sprite.getWidth()) / 2, tableSprite.getY() + (tableSprite.getHeight() - tileFrame2Sprite.getHeight()) / 2);
			}
			tileFrame2Sprite.paint(graphics);
			if (wordBeforeStart == null) {
				wordBeforeStart = app.resources.loadSprite("/game/word_beforeStart.png");
				wordBeforeStart.setPosition(tableSprite.getX() + (tableSprite.getWidth() - wordBeforeStart.getWidth()) / 2 - 15, tableSprite.getY() + (tableSprite.getHeight() - wordBeforeStart.getHeight()) / 2);
			}
			if (roundNumber == 1 && dealerStreak == 0) {
				wordBeforeStart.paint(graphics);
			}
			if (wordBeforeTip == null) {
				wordBeforeTip = app.resources.loadSprite("/game/word_beforeTip.png");
				wordBeforeTip.setPosition(tableSprite.getX() + (tableSprite.getWidth() - wordBeforeTip.getWidth()) / 2 + 28, tableSprite.getY() + (tableSprite.getHeight() - wordBeforeTip.getHeight()) / 2);
			}
			wordBeforeTip.paint(graphics);
		}
		if (phase == 1) {
			actionSprite.paint(graphics);
		}
		// Draws one tile per seat, starting from the seat after the dealer, pushed apart by slideX
		// and slideY from the table centre.
		if (phase == 2 && windTileSprite != null) {
			drawWindFrame((dealerSeat + 1) % 4);
			windTileSprite.setPosition(originX + (tableSprite.getWidth() - windTileSprite.getWidth()) / 2, originY + tableSprite.getHeight() / 2 - (windTileSprite.getHeight() << 1) - slideY);
			windTileSprite.paint(graphics);
			drawWindFrame((dealerSeat + 2) % 4);
			windTileSprite.setPosition(originX + tableSprite.getWidth() / 2 + slideX, originY + (tableSprite.getHeight() - windTileSprite.getHeight()) / 2);
			windTileSprite.paint(graphics);
			drawWindFrame((dealerSeat + 3) % 4);
			windTileSprite.setPosition(originX + (tableSprite.getWidth() - windTileSprite.getWidth()) / 2, originY + tableSprite.getHeight() / 2 + windTileSprite.getHeight() + slideY);
			windTileSprite.paint(graphics);
			drawWindFrame(dealerSeat % 4);
			windTileSprite.setPosition(originX + tableSprite.getWidth() / 2 - windTileSprite.getWidth() - slideX, originY + (tableSprite.getHeight() - windTileSprite.getHeight()) / 2);
			windTileSprite.paint(graphics);
		}
		if (phase == 1 || phase == 3) {
			turnOrder.paint();
		}
		// Draws the four indicator rows (row frame, frame 4, column frame, frame 5). In phase 4
		// row i appears once stepCounter exceeds (i + 1) * 6; all four show in phases 5 to 9 and
		// 20.
		if (windowSprite != null) {
			int i = 0;
			while (i < 4) {
				if ((phase != 4 || stepCounter <= (i + 1) * 6) && (phase <= 4 || phase >= 10) && phase != 20) {
					break;
				}
				if (i == 0) {
					windowSprite.setFrame(windRowFrame);
				} else if (i == 1) {
					windowSprite.setFrame(4);
				} else if (i == 2) {
					windowSprite.setFrame(windColFrame);
				} else if (i == 3) {
					windowSprite.setFrame(5);
				}
				windowSprite.setPosition(originX + buttonPosition[0], originY + buttonPosition[1] + windowSprite.getHeight() * i);
				windowSprite.paint(graphics);
				i++;
			}
		}
		// The wall count is painted as a vertical stack under the tile icon. For 45, frame 4 goes
		// in the first row, frame 0 in the second and frame 5 in the third; 40 leaves the third
		// row empty. Counts 1 to 9 use only the second row, and 0 paints nothing.
		if (tileTopSprite != null && (phase == 4 && stepCounter > 35 || phase > 4 && phase < 10 || phase == 20)) {
			tileTopSprite.setPosition(originX + buttonPosition[0] - 5, originY + buttonPosition[1] + (windowSprite.getHeight() << 2) + 5);
			tileTopSprite.paint(graphics);
			if (numberSprite != null) {
				if (wallDeck.getRemaining() >= 100) {
					numberSprite.setFrame(1);
					numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + 5);
					numberSprite.paint(graphics);
					numberSprite.setFrame((wallDeck.getRemaining() - 100) / 10);
					numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + numberSprite.getHeight() + 5);
					numberSprite.paint(graphics);
					numberSprite.setFrame((wallDeck.getRemaining() - 100) % 10);
					numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + (numberSprite.getHeight() << 1) + 5);
					numberSprite.paint(graphics);
				} else if (wallDeck.getRemaining() >= 10) {
					numberSprite.setFrame(wallDeck.getRemaining() / 10);
					numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + 5);
					numberSprite.paint(graphics);
					numberSprite.setFrame(0);
					numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + numberSprite.getHeight() + 5);
					numberSprite.paint(graphics);
					if (wallDeck.getRemaining() % 10 != 0) {
						numberSprite.setFrame(wallDeck.getRemaining() % 10);
						numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + (numberSprite.getHeight() << 1) + 5);
						numberSprite.paint(graphics);
					}
				} else if (wallDeck.getRemaining() > 0) {
					numberSprite.setFrame(wallDeck.getRemaining());
					numberSprite.setPosition(tileTopSprite.getX() + 9, tileTopSprite.getY() + tileTopSprite.getHeight() + numberSprite.getHeight() + 5);
					numberSprite.paint(graphics);
				}
			}
		}
		// Frame 0, 1 or 2 follows baseScore 100, 300 or 500.
		if (baseCountSprite != null) {
			if (phase == 4 && stepCounter > 35 || phase > 4 && phase < 10 || phase == 20) {
				if (baseScore == 100) {
					baseCountSprite.setFrame(0);
				} else if (baseScore == 300) {
					baseCountSprite.setFrame(1);
				} else if (baseScore == 500) {
					baseCountSprite.setFrame(2);
				}
				baseCountSprite.paint(graphics);
			}
		}
		// Seat 0's column is face up except during the sort windows of phases 6 and 8, when 16
		// face-down tiles show. Seats 1 to 3 show one back per tile they hold.
		if (phase >= 5 && phase <= 12 || phase == 17 || phase == 20) {
			if (phase == 6 && stepCounter > 10 && stepCounter < 20 || phase == 8 && stepCounter > 248 && stepCounter < 258) {
				if (tileUpSprite == null) {
					tileUpSprite = app.resources.loadSprite("/tile/tile_up.png");
				}
				for (short i = 0; i < 16; i++) {
					tileUpSprite.setPosition(originX + handOffsets[0][0], originY + handOffsets[0][1] + i * tileUpSprite.getHeight());
					tileUpSprite.paint(graphics);
				}
			} else if (handTileSprite != null && playerHands[0].count() != 0) {
				drawHandTiles(0);
			}
			if (rightTileSprite != null) {
				for (int i = 0; i < playerHands[1].count(); i++) {
					rightTileSprite.setPosition(originX + 157 - i * 7, originY + 284);
					rightTileSprite.paint(graphics);
				}
			}
			if (backTileSprite != null) {
				for (int i = 0; i < playerHands[2].count(); i++) {
					backTileSprite.setPosition(originX + 216, originY + 40 + i * backTileSprite.getHeight());
					backTileSprite.paint(graphics);
				}
			}
			if (leftTileSprite != null) {
				for (int i = 16 - playerHands[3].count(); i < 16; i++) {
					leftTileSprite.setPosition(originX + 157 - i * 7, originY + 2);
					leftTileSprite.paint(graphics);
				}
			}
		}
		// Each seat's pending tile sits at a fixed spot; seat 0's is face up unless the sort
		// windows are active.
		if (phase >= 7 && phase <= 12 || phase == 17 || phase == 20 && resultMode == 9) {
			if (playerHands[1].pendingTile() != -1 && rightTileSprite != null) {
				rightTileSprite.setPosition(originX + 35, originY + 280);
				rightTileSprite.paint(graphics);
			}
			if (playerHands[2].pendingTile() != -1 && backTileSprite != null) {
				backTileSprite.setPosition(originX + 211, originY + 252);
				backTileSprite.paint(graphics);
			}
			if (playerHands[3].pendingTile() != -1 && leftTileSprite != null) {
				leftTileSprite.setPosition(originX + 190, originY + 2);
				leftTileSprite.paint(graphics);
			}
			if (playerHands[0].pendingTile() != -1 && handTileSprite != null) {
				if (phase == 6 && stepCounter > 10 && stepCounter < 20 || phase == 8 && stepCounter > 249 && stepCounter < 260) {
					tileUpSprite.setPosition(originX + handOffsets[1][0], originY + handOffsets[1][1]);
					tileUpSprite.paint(graphics);
				} else {
					handTileSprite.setFrame(playerHands[0].tileValue(16));
					handTileSprite.setPosition(originX + handOffsets[1][0], originY + handOffsets[1][1]);
					handTileSprite.paint(graphics);
				}
			}
			// The dealer marker is placed by seat.
			if (masterSprite != null) {
				switch (dealerSeat) {
					case 0:
						masterSprite.setPosition(originX + 28, originY + 50);
						break;
					case 1:
						masterSprite.setPosition(originX + 80, originY + 270);
						break;
					case 2:
						masterSprite.setPosition(originX + 197, originY + 186);
						break;
					case 3:
						masterSprite.setPosition(originX + 123, originY + 13);
						break;
				}
				masterSprite.paint(graphics);
			}
		}
		// In phase 8 the marker sprite shows only between scan frames.
		if (phase == 8 && stepCounter % 8 != 0 && stepCounter < 249 && actionSprite != null) {
			actionSprite.paint(graphics);
		}
		if (phase == 20 || phase == 10 || phase == 12) {
			drawDiscards();
		}
		if (phase == 20 && resultMode == 9) {
			drawSkillIcons();
		}
		// Play view: effect icons, seat 0's cursor, the chow choice, discards, the held tile, the
		// claim menu, the avatars and any claim animation.
		if (phase == 9) {
			drawSkillIcons();
			if (playerHands[0].pendingTile() != -1 && phase < 10) {
				// During the actionGun choice, every slot holding the same tile as selectedTile is
				// outlined.
				if (actionGun) {
					for (int i = 0; i < 17; i++) {
						if (playerHands[0].tileAt(i) == playerHands[0].tileAt(selectedTile)) {
							positionPointer(i);
							tileFrameSprite.paint(graphics);
						}
					}
				} else {
					if (!actionMenu.enabled[0]) {
						// The frame eases toward pointerY: 12 px steps beyond 16 px, 8 px steps
						// beyond 8 px, then a snap. For example, 30 px away takes 18, then 10,
						// then 2, then the snap.
						if (tileFrameSprite.getY() > pointerY) {
							if (Math.abs(tileFrameSprite.getY() - pointerY) > 16) {
								tileFrameSprite.move(0, -12);
							} else if (Math.abs(tileFrameSprite.getY() - pointerY) > 8) {
								tileFrameSprite.move(0, -8);
							} else {
								tileFrameSprite.setPosition(pointerX, pointerY);
							}
						}
						if (tileFrameSprite.getY() < pointerY) {
							if (Math.abs(tileFrameSprite.getY() - pointerY) > 16) {
								tileFrameSprite.move(0, 12);
							} else if (Math.abs(tileFrameSprite.getY() - pointerY) > 8) {
								tileFrameSprite.move(0, 8);
							} else {
								tileFrameSprite.setPosition(pointerX, pointerY);
							}
						}
						// Once the frame has arrived, the pointer bobs up to 3 px either side of
						// its spot 25 px right of the frame; while the frame moves, the pointer is
						// held at that spot.
						if (tileFrameSprite.getX() == pointerX && tileFrameSprite.getY() == pointerY) {
							tilePointSprite.move(pointerDirection, tileFrameSprite.getY() - tilePointSprite.getY());
							if (tilePointSprite.getX() > tileFrameSprite.getX() + 25 + 3) {
								pointerDirection = -1;
							}
							if (tilePointSprite.getX() < tileFrameSprite.getX() + 25 - 3) {
								pointerDirection = 1;
							}
						} else {
							tilePointSprite.setPosition(tileFrameSprite.getX() + 25, tileFrameSprite.getY());
						}
						tileFrameSprite.paint(graphics);
						tilePointSprite.paint(graphics);
					}
				}
			}
			if (tileChoiceActive) {
				positionPointer(claimOptions[chowIndex][0]);
				tileFrameSprite.paint(graphics);
				positionPointer(claimOptions[chowIndex][1]);
				tileFrameSprite.paint(graphics);
			}
			drawDiscards();
			// Only the first seat with a held tile is drawn, at its tileSlots spot.
			for (int i = 0; i < 4; i++) {
				if (playerHands[i].holdingTile() != -1) {
					windTileSprite.setFrame(playerHands[i].tileValue(17));
					windTileSprite.setPosition(originX + tileSlots[i][0], originY + tileSlots[i][1]);
					windTileSprite.paint(graphics);
					break;
				}
			}
			// The menu slides in each frame, and its commands appear only when slideY reaches 11,
			// unless a claim choice is already open.
			if (actionMenu.enabled[0] && phase == 9) {
				actionMenu.slideIn();
				if (!ponRequested && !tileChoiceActive && !gangShown && !actionGun) {
					actionMenu.paintBackground();
					if (actionMenu.slideY == 11) {
						actionMenu.paintCommands();
					}
				}
			}
			for (byte seat = 0; seat < playerStates.length; seat++) {
				playerStates[seat].sprite.paint(graphics);
			}
			for (byte seat = 0; seat < playerStates.length; seat++) {
				if (playerStates[seat].holding && actionSprite != null && actionShown) {
					actionSprite.paint(graphics);
				}
			}
			if (activePlayer != -1 && playerStates[activePlayer].holding) {
				drawExpression(activePlayer);
			}
		}
		// The three items are laid right to left, 18 px apart. Frame 2 - item is used, or that
		// plus 3 for the highlighted one. The frames stay fixed while the leave dialog is open.
		if (phase == 10) {
			if (menuBackground != null) {
				menuBackground.paint(graphics);
			}
			if (menuItems != null) {
				for (byte item = 0; item < 3; item++) {
					if (volumeMenuSprites == null) {
						if (item == menuIndex) {
							menuItems.setFrame(2 - item + 3);
						} else {
							menuItems.setFrame(2 - item);
						}
					}
					menuItems.setPosition(menuBackground.getX() + menuBackground.getWidth() - item * 18 - 65, menuBackground.getY() + 32);
					menuItems.paint(graphics);
				}
			}
			if (volumeBackground != null) {
				volumeBackground.paint(graphics);
				for (int i = 0; i <= GameScreen.sound.volumeStep; i++) {
					volumeBar.setFrame(i);
					volumeBar.setPosition(volumeBackground.getX() + 4, volumeBackground.getY() + 36 + i * 6);
					volumeBar.paint(graphics);
				}
			}
			if (volumeMenuSprites != null) {
				volumeMenuSprites[0].paint(graphics);
				volumeMenuSprites[1].paint(graphics);
				int sel = menuIndex;
				int colX = volumeMenuSprites[0].getX() + 5;
				int rowY = volumeMenuSprites[0].getY() + 18;
				Sprite sprite = volumeMenuSprites[2];
				for (byte item = 0; item < 2; item++) {
					if (sel == item) {
						sprite.setFrame(item + 2);
					} else {
						sprite.setFrame(item);
					}
					sprite.setPosition(colX, rowY + sprite.getHeight() * item);
					sprite.paint(graphics);
				}
			}
		}
		// Banner animation. Every branch raises stepCounter toward the 40 that phase 11 waits for:
		// the draw banner each frame, the win banners while the winner's animation holds its last
		// frame or pose.
		if (phase == 11 && actionSprite != null) {
			if (wallDeck.getRemaining() == 0 && winnerSeat == 4) {
				++stepCounter;
				GameScreen.sound.play("/sound/flowstage.mid", "audio/midi", 1, false);
				actionSprite.setPosition((getWidth() - actionSprite.getWidth()) / 2, (getHeight() - actionSprite.getHeight()) / 2);
				actionSprite.paint(graphics);
			} else if (loserSeat == 4) {
				GameScreen.sound.play("/sound/calculate.mid", "audio/midi", 1, false);
				if (winnerSeat == 0) {
					playerStates[winnerSeat].loadAnimation();
					playerStates[winnerSeat].animation.paint(graphics);
					if (playerStates[winnerSeat].animation.frameIndex == playerStates[winnerSeat].animation.frameOrder.length - 1) {
						showEffect(winnerSeat, "a_008");
						++stepCounter;
						if (stepCounter == 40) {
							effectAnimation = null;
							effectWordSprite = null;
							playerStates[winnerSeat].animation = null;
						}
					} else {
						playerStates[winnerSeat].animation.nextFrame();
					}
				} else {
					playerStates[winnerSeat].sprite.paint(graphics);
					if (musicPending) {
						playerStates[winnerSeat].entering = true;
						musicPending = false;
					}
					switch (playerStates[winnerSeat].advance(false)) {
						case 1:
							actionSprite.setPosition(originX + calcPositions[winnerSeat][0], originY + calcPositions[winnerSeat][1]);
							actionSprite.paint(graphics);
							++stepCounter;
							if (stepCounter == 40) {
								playerStates[winnerSeat].updatePosition();
								playerStates[winnerSeat].holding = false;
								musicPending = true;
							}
							break;
					}
				}
			} else {
				// Discard win: the loser's avatar plays first. Then, for seat 0, its win animation
				// and effect a_009 run; for other winners, the winner's avatar enters and holds.
				GameScreen.sound.play("/sound/calculate.mid", "audio/midi", 1, false);
				if (winnerSeat == 0) {
					playerStates[loserSeat].sprite.paint(graphics);
					if (musicPending) {
						playerStates[loserSeat].entering = true;
						musicPending = false;
					}
					switch (playerStates[loserSeat].advance(true)) {
						case 1:
							actionSprite.setFrame(1);
							actionSprite.setPosition(originX + calcPositions[loserSeat][0], originY + calcPositions[loserSeat][1]);
							actionSprite.paint(graphics);
							if (!playerStates[loserSeat].holding) {
								playerStates[winnerSeat].loadAnimation();
							}
							break;
					}
					if (playerStates[winnerSeat].animation != null) {
						playerStates[winnerSeat].animation.paint(graphics);
						if (playerStates[winnerSeat].animation.frameIndex == playerStates[winnerSeat].animation.frameOrder.length - 1) {
							showEffect(winnerSeat, "a_009");
							++stepCounter;
							if (stepCounter == 40) {
								musicPending = true;
								effectAnimation = null;
								effectWordSprite = null;
								playerStates[winnerSeat].animation = null;
							}
						} else {
							playerStates[winnerSeat].animation.nextFrame();
						}
					}
				} else {
					if (musicPending) {
						playerStates[loserSeat].entering = true;
						musicPending = false;
					}
					playerStates[loserSeat].sprite.paint(graphics);
					switch (playerStates[loserSeat].advance(true)) {
						case 1:
							actionSprite.setFrame(1);
							actionSprite.setPosition(originX + calcPositions[loserSeat][0], originY + calcPositions[loserSeat][1]);
							actionSprite.paint(graphics);
							if (!playerStates[loserSeat].holding) {
								playerStates[winnerSeat].entering = true;
							}
							break;
					}
					playerStates[winnerSeat].sprite.paint(graphics);
					switch (playerStates[winnerSeat].advance(false)) {
						case 1:
							actionSprite.setFrame(0);
							actionSprite.setPosition(originX + calcPositions[winnerSeat][0], originY + calcPositions[winnerSeat][1]);
							actionSprite.paint(graphics);
							++stepCounter;
							if (stepCounter == 40) {
								playerStates[winnerSeat].holding = false;
								playerStates[winnerSeat].updatePosition();
								playerStates[loserSeat].holding = false;
								playerStates[loserSeat].updatePosition();
								musicPending = true;
							}
							break;
					}
				}
			}
		}
		if (phase == 12) {
			if (menuBackground != null) {
				menuBackground.paint(graphics);
			}
			if (menuItems != null) {
				for (byte item = 0; item < 3; item++) {
					if (item == menuIndex) {
						menuItems.setFrame(2 - item + 3);
					} else {
						menuItems.setFrame(2 - item);
					}
					menuItems.setPosition(menuBackground.getX() + menuBackground.getWidth() - item * 18 - 65, menuBackground.getY() + 32);
					menuItems.paint(graphics);
				}
			}
		}
		// Reveal screens: one column per seat, handSpacing apart, with its flowerAt tiles, hand,
		// avatar and name, pending tile and dealer marker. Phase 13 adds the win markers, and
		// phase 19 highlights the selected seat.
		if (phase == 18 || phase == 13 || phase == 19) {
			for (int seat = 0; seat < 4; seat++) {
				int seatCapture = seat;
				for (int tile = 0; tile < playerHands[seatCapture].flowerCount(); tile++) {
					discardTileSprite.setFrame(playerHands[seatCapture].flowerAt(tile));
					discardTileSprite.setPosition(originX + handOffsets[0][0] + seatCapture * (handSpacing - 1) + handTileSprite.getWidth(), originY + handOffsets[0][1] + 40 + tile * discardTileSprite.getHeight() + 60);
					discardTileSprite.paint(graphics);
				}
				drawHandTiles(seat);
				if (playerAvatarSprite != null) {
					playerAvatarSprite.setFrame(seat);
					playerAvatarSprite.setPosition(originX + 37 + seat * handSpacing, originY + 8);
					playerAvatarSprite.paint(graphics);
				}
				if (avatarNameSprite != null) {
					avatarNameSprite.setFrame(GameScreen.slots[seat]);
					avatarNameSprite.setPosition(playerAvatarSprite.getX(), playerAvatarSprite.getY() + playerAvatarSprite.getHeight() + 5);
					avatarNameSprite.paint(graphics);
				}
				if (phase == 19) {
					if (playerAvatarActiveSprite != null && seat == selectedPlayer) {
						playerAvatarActiveSprite.setFrame(seat);
						playerAvatarActiveSprite.setPosition(originX + 37 + seat * handSpacing, originY + 9);
						playerAvatarActiveSprite.paint(graphics);
					}
					if (avatarNameSprite != null && seat == selectedPlayer) {
						avatarNameSprite.setFrame(GameScreen.slots[seat] + 8);
						avatarNameSprite.setPosition(playerAvatarSprite.getX(), playerAvatarSprite.getY() + playerAvatarSprite.getHeight() + 5);
						avatarNameSprite.paint(graphics);
					}
					if (wordUseSprite != null) {
						wordUseSprite.paint(graphics);
					}
				}
				if (playerHands[seat].pendingTile() != -1) {
					handTileSprite.setFrame(playerHands[seat].tileValue(16));
					handTileSprite.setPosition(originX + handOffsets[1][0] + seat * handSpacing, originY + handOffsets[1][1]);
					handTileSprite.paint(graphics);
				}
				if (seat == dealerSeat) {
					masterSprite.setPosition(originX + 22 + seat * handSpacing + 10, originY + 210);
					masterSprite.paint(graphics);
				}
				if (phase == 13 && actionSprite != null) {
					if (seat == loserSeat) {
						actionSprite.setFrame(1);
						actionSprite.setPosition(originX + 20 + seat * handSpacing, originY + 230);
						actionSprite.paint(graphics);
					}
					if (seat == winnerSeat) {
						if (loserSeat == 4) {
							actionSprite.setFrame(2);
						} else {
							actionSprite.setFrame(0);
						}
						actionSprite.setPosition(originX + 25 + seat * handSpacing, originY + 230);
						actionSprite.paint(graphics);
					}
				}
			}
		}
		// Fan list. Arrows show when lines exist beyond either edge of the five-line window. Lines
		// run right to left, 20 px apart, each with its fan value from drawNumber.
		if (phase == 14) {
			int col = 0;
			if (scoreListOffset + 4 < scoreItemCount - 1) {
				countArrowSprite.setFrame(0);
				countArrowSprite.setPosition(originX + tableSprite.getWidth() / 3 + 15, originY + (tableSprite.getHeight() - countArrowSprite.getHeight()) / 2);
				countArrowSprite.paint(graphics);
			}
			if (scoreListOffset > 0) {
				countArrowSprite.setFrame(1);
				countArrowSprite.setPosition(originX + tableSprite.getWidth() - countArrowSprite.getWidth() - 20, originY + (tableSprite.getHeight() - countArrowSprite.getHeight()) / 2);
				countArrowSprite.paint(graphics);
			}
			int listIdx = 0;
			// Walks the flags in index order, counting set ones up to scoreListIndex, and paints
			// those inside the window from scoreListOffset to scoreListOffset + 4.
			for (int slotIdx = 0; slotIdx < 32 && listIdx != scoreListIndex; slotIdx++) {
				if (scoreFlags[slotIdx]) {
					if (listIdx >= scoreListOffset && listIdx <= scoreListOffset + 4) {
						countDigitsSprite.setFrame(slotIdx);
						countDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50 - col * 20, originY + 65);
						countDigitsSprite.paint(graphics);
						drawNumber(col, scoreForTurn(slotIdx));
						++col;
					}
					++listIdx;
				}
			}
			// With zero fan, a single line using frame 32 is shown with the digit frame 9.
			if (totalFan == 0) {
				countDigitsSprite.setFrame(32);
				countDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50, originY + 65);
				countDigitsSprite.paint(graphics);
				scoreDigitsSprite.setFrame(9);
				scoreDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50, originY + 190);
				scoreDigitsSprite.paint(graphics);
				scoreDigitsSprite.setFrame(17);
				scoreDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50, originY + 210);
				scoreDigitsSprite.paint(graphics);
			}
			// Digit frames follow drawNumber: digit d uses frame d - 1 and 0 uses frame 9. For
			// example, a total of 12 paints frame 0 then frame 1.
			if (scoreListIndex == scoreItemCount) {
				scoreDigitsSprite.setFrame(10);
				scoreDigitsSprite.setPosition(originX + 25, originY + 65);
				scoreDigitsSprite.paint(graphics);
				if (totalFan > 9) {
					scoreDigitsSprite.setFrame(totalFan / 10 - 1);
					scoreDigitsSprite.setPosition(originX + 25, originY + 170);
					scoreDigitsSprite.paint(graphics);
				}
				if (totalFan % 10 != 0) {
					scoreDigitsSprite.setFrame(totalFan % 10 - 1);
				} else {
					scoreDigitsSprite.setFrame(9);
				}
				scoreDigitsSprite.setPosition(originX + 25, originY + 190);
				scoreDigitsSprite.paint(graphics);
				scoreDigitsSprite.setFrame(17);
				scoreDigitsSprite.setPosition(originX + 25, originY + 210);
				scoreDigitsSprite.paint(graphics);
			}
		}
		// Score table: columns 52 px apart. Frame 11 marks a gain and frame 12 a loss, with the
		// change drawn at the column and the new total 20 px further left. Seat 0's effect icon
		// shows beside the winner's total when slot 0 was on.
		if (phase == 15) {
			for (int i = 0; i < 4; i++) {
				if (i != 3 && lineSprite != null) {
					lineSprite.setPosition(originX + 59 + i * 52, originY + 15);
					lineSprite.paint(graphics);
				}
				scoreDigitsSprite.setFrame(i + 13);
				scoreDigitsSprite.setPosition(originX + 45 + i * 52, originY + 45);
				scoreDigitsSprite.paint(graphics);
				if (scoreDeltas[i] > 0) {
					scoreDigitsSprite.setFrame(11);
					scoreDigitsSprite.setPosition(originX + 45 + i * 52, originY + 120);
					scoreDigitsSprite.paint(graphics);
				} else if (scoreDeltas[i] < 0) {
					scoreDigitsSprite.setFrame(12);
					scoreDigitsSprite.setPosition(originX + 45 + i * 52, originY + 120);
					scoreDigitsSprite.paint(graphics);
				}
				drawScoreDigits(i, 0, 0, scoreDeltas[i]);
				scoreDigitsSprite.setFrame(10);
				scoreDigitsSprite.setPosition(originX + 25 + i * 52, originY + 80);
				scoreDigitsSprite.paint(graphics);
				if (playerScores[i] < 0) {
					scoreDigitsSprite.setFrame(18);
					scoreDigitsSprite.setPosition(originX + 25 + i * 52, originY + 80);
					scoreDigitsSprite.paint(graphics);
				}
				drawScoreDigits(i, 0, 1, playerScores[i]);
				if (i == winnerSeat && playerStates[i].activeFlags[0]) {
					skillIconSprite.setFrame(0);
					skillIconSprite.setPosition(originX + 25 + i * 52 + scoreDigitsSprite.getWidth() + 3, originY + 80);
					skillIconSprite.paint(graphics);
				}
			}
		}
		if (phase == 17) {
			app.action = 0;
		}
		// In mode 2 the frame outlines the chosen row. tileTargetMode reveals one row for effect 9
		// or the seat's whole hand for effect 10, then hands over to phase 20.
		if (phase == 19) {
			if (tileFrame2Sprite == null) {
				tileFrame2Sprite = app.resources.loadSprite("/game/tile_frame2.png");
			}
			if (selectionMode != 1 && selectionMode == 2) {
				tileFrame2Sprite.setPosition(originX + handOffsets[0][0] + selectedPlayer * handSpacing, originY + handOffsets[0][1] + tileTopSprite.getHeight() * selectedTileRow - 4);
				tileFrame2Sprite.paint(graphics);
			}
			if (tileTargetMode) {
				if (playerStates[0].extraData[1] == 9) {
					handTileSprite.setFrame(playerHands[selectedPlayer].tileValue(selectedTileRow));
					handTileSprite.setPosition(originX + handOffsets[0][0] + selectedPlayer * handSpacing, originY + handOffsets[0][1] + handTileSprite.getHeight() * selectedTileRow);
					handTileSprite.paint(graphics);
				} else if (playerStates[0].extraData[1] == 10) {
					for (int i = 16 - playerHands[selectedPlayer].count(); i < 16; i++) {
						handTileSprite.setFrame(playerHands[selectedPlayer].tileValue(i));
						handTileSprite.setPosition(originX + handOffsets[0][0] + selectedPlayer * handSpacing, originY + handOffsets[0][1] + handTileSprite.getHeight() * i);
						handTileSprite.paint(graphics);
					}
				}
				if (effectTimer++ > 80) {
					resultMode = 9;
					phase = 20;
					tableSprite = null;
					loadTableSprite();
					tileFrame2Sprite = null;
					playerAvatarSprite = null;
					playerAvatarActiveSprite = null;
					wordUseSprite = null;
					selectArrowSprite = null;
					avatarNameSprite = null;
					tileTargetMode = false;
					app.action = 0;
					System.gc();
					effectTimer = 0;
				}
			}
		}
		// One seat per stretch of frames: drawPlayerTurn runs while the seat is hidden, and
		// finished or failing seats raise stateIndex. After the last seat the phase becomes
		// resultMode; turnOrder steps first when returning to 1 or 3.
		if (phase == 20) {
			if (stateIndex < playerStates.length) {
				if (playerStates[stateIndex].hidden) {
					try {
						drawPlayerTurn(stateIndex);
					} catch (Exception exception) {
						pendingSkip = true;
					}
				} else {
					effectAnimation = null;
					effectWordSprite = null;
					++stateIndex;
				}
				if (pendingSkip) {
					effectAnimation = null;
					effectWordSprite = null;
					++stateIndex;
					pendingSkip = false;
				}
			}
			if (stateIndex >= playerStates.length) {
				selectedPlayer = -1;
				effectAnimation = null;
				effectWordSprite = null;
				if (resultMode != 9) {
					stepCounter = 0;
					turnOrder.next();
				} else if (resultMode == 9) {
					layoutPendingTile();
				}
				stateIndex = 0;
				GameScreen.sound.stop();
				phase = resultMode;
			}
		}
		// Soft-key icons follow the phase: pre-round, play, and menu each get their own set.
		if (phase == 0) {
			GameScreen.icons[0].paint(graphics);
			GameScreen.icons[1].paint(graphics);
		} else if (phase == 9 || phase == 20 && resultMode == 9) {
			GameScreen.icons[2].paint(graphics);
			GameScreen.icons[3].paint(graphics);
		} else if (phase == 12 || phase == 10) {
			GameScreen.icons[4].paint(graphics);
		}
		// Fills the strip above the table and a 60 px strip below it.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, app.getWidth(), tableSprite.getY());
		graphics.fillRect(0, tableSprite.getY() + tableSprite.getHeight(), app.getWidth(), 60);
		app.flushGraphics();
	}

	/**
	 * Seats 0 to 3 map to sheet frames 27 to 30; other values leave the frame unchanged.
	 */
	private void drawWindFrame(int i) {
		if (i == 0) {
			windTileSprite.setFrame(27);
		} else if (i == 1) {
			windTileSprite.setFrame(28);
		} else if (i == 2) {
			windTileSprite.setFrame(29);
		} else if (i == 3) {
			windTileSprite.setFrame(30);
		}
	}

	/**
	 * Rows 0 to 15 of seat i. Tile values 0 to 59 are concealed tiles: face down for seats 1 to 3
	 * except in phase 13, face up otherwise. From phase 9 on, the other rows are drawn from
	 * meldTile.
	 */
	private void drawHandTiles(int i) {
		for (int row = 0; row < 16; row++) {
			if (playerHands[i].tileValue(row) < 60 && playerHands[i].tileValue(row) >= 0) {
				if (i != 0 && phase != 13) {
					tileTopSprite.setPosition(originX + handOffsets[0][0] + i * handSpacing, originY + handOffsets[0][1] + tileTopSprite.getHeight() * row);
					tileTopSprite.paint(graphics);
				} else {
					handTileSprite.setFrame(playerHands[i].tileValue(row));
					handTileSprite.setPosition(originX + handOffsets[0][0] + i * handSpacing, originY + handOffsets[0][1] + handTileSprite.getHeight() * row);
					handTileSprite.paint(graphics);
				}
			} else if (phase >= 9) {
				if (Math.abs(playerHands[i].tileAt(row)) % 10 == 4) {
					tileTopSprite.setPosition(originX + handOffsets[0][0] + i * handSpacing, originY + handOffsets[0][1] + tileTopSprite.getHeight() * row);
					tileTopSprite.paint(graphics);
					if (windowFrame == 1) {
						if (i == 0) {
							windTileSprite.setFrame(playerHands[i].meldTile(row));
							windTileSprite.setPosition(originX + handOffsets[0][0] + 8 + i * handSpacing, originY + handOffsets[0][1] + windTileSprite.getHeight() * row);
							windTileSprite.paint(graphics);
						} else {
							tileTopSprite.setPosition(originX + handOffsets[0][0] + 8 + i * handSpacing, originY + handOffsets[0][1] + tileTopSprite.getHeight() * row);
							tileTopSprite.paint(graphics);
						}
					}
					if (++windowFrame == 3) {
						windowFrame = 0;
					}
				} else {
					windTileSprite.setFrame(playerHands[i].meldTile(row));
					windTileSprite.setPosition(originX + handOffsets[0][0] + i * handSpacing, originY + handOffsets[0][1] + windTileSprite.getHeight() * row);
					windTileSprite.paint(graphics);
					if (Math.abs(playerHands[i].tileAt(row)) % 10 == 3) {
						if (windowFrame == 1) {
							windTileSprite.setPosition(originX + handOffsets[0][0] + 8 + i * handSpacing, originY + handOffsets[0][1] + windTileSprite.getHeight() * row);
							windTileSprite.paint(graphics);
						}
						if (++windowFrame == 3) {
							windowFrame = 0;
						}
					}
				}
			}
			if (row == 15 && phase == 19 && selectArrowSprite != null && selectedPlayer == i) {
				selectArrowSprite.setPosition(tileTopSprite.getX() + 3, tileTopSprite.getY() + tileTopSprite.getHeight());
				selectArrowSprite.paint(graphics);
			}
		}
	}

	/**
	 * Discards fill five columns of 14 from right to left (x 166, 144, 83, 61, 39); the last
	 * column holds 13 and sits 1 px higher. For example, discard 30 lands in the x 83 column, row
	 * 2. Discards past index 68 are not drawn.
	 */
	private void drawDiscards() {
		for (int i = 0; i <= 13 && i < discardPile.getHistoryCount(); i++) {
			discardTileSprite.setFrame(discardPile.getCellIndex(i));
			discardTileSprite.setPosition(originX + 166, originY + 39 + discardTileSprite.getHeight() * i);
			discardTileSprite.paint(graphics);
		}
		for (int i = 14; i <= 27 && i < discardPile.getHistoryCount(); i++) {
			discardTileSprite.setFrame(discardPile.getCellIndex(i));
			discardTileSprite.setPosition(originX + 144, originY + 39 + discardTileSprite.getHeight() * (i - 14));
			discardTileSprite.paint(graphics);
		}
		for (int i = 28; i <= 41 && i < discardPile.getHistoryCount(); i++) {
			discardTileSprite.setFrame(discardPile.getCellIndex(i));
			discardTileSprite.setPosition(originX + 83, originY + 39 + discardTileSprite.getHeight() * (i - 28));
			discardTileSprite.paint(graphics);
		}
		for (int i = 42; i <= 55 && i < discardPile.getHistoryCount(); i++) {
			discardTileSprite.setFrame(discardPile.getCellIndex(i));
			discardTileSprite.setPosition(originX + 61, originY + 39 + discardTileSprite.getHeight() * (i - 42));
			discardTileSprite.paint(graphics);
		}
		for (int i = 56; i <= 68 && i < discardPile.getHistoryCount(); i++) {
			discardTileSprite.setFrame(discardPile.getCellIndex(i));
			discardTileSprite.setPosition(originX + 39, originY + 38 + discardTileSprite.getHeight() * (i - 56));
			discardTileSprite.paint(graphics);
		}
	}

	/**
	 * Slot 16 uses the pending spot. Other slots move down i tileUpSprite heights.
	 */
	private void positionPointer(int i) {
		if (i == 16) {
			tileFrameSprite.setPosition(originX + handOffsets[1][0] - 2, originY + handOffsets[1][1] - 1);
			return;
		}
		tileFrameSprite.setPosition(originX + handOffsets[1][0] - 2, originY + handOffsets[1][0] + i * tileUpSprite.getHeight() - 1);
	}

	/**
	 * Fan per flag: 24 for flag 0, 16 for 1 and 2, 8 for 3 to 10, 5 for 11, 4 for 12 to 14, 2 for
	 * 15 to 18, 1 for the rest. Flag 20 is worth twice dealerStreak, so a streak of 3 gives 6.
	 */
	private int scoreForTurn(int i) {
		short score = 0;
		if (i == 0) {
			score = 24;
		} else if (i < 3) {
			score = 16;
		} else if (i < 11) {
			score = 8;
		} else if (i < 12) {
			score = 5;
		} else if (i < 15) {
			score = 4;
		} else if (i < 19) {
			score = 2;
		} else {
			score = 1;
		}
		if (i == 20) {
			score = (short) (dealerStreak << 1);
		}
		return score;
	}

	/**
	 * Draws a fan value in column i. Two-digit values take two rows, with 0 drawn as frame 9; for
	 * example, 16 paints frames 0 and 5. Frame 17 sits below every value.
	 */
	private void drawNumber(int i, int value) {
		if (value > 9) {
			scoreDigitsSprite.setFrame(value / 10 - 1);
			scoreDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50 - i * 20, originY + 170);
			scoreDigitsSprite.paint(graphics);
			if (value % 10 == 0) {
				scoreDigitsSprite.setFrame(9);
			} else {
				scoreDigitsSprite.setFrame(value % 10 - 1);
			}
			scoreDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50 - i * 20, originY + 190);
			scoreDigitsSprite.paint(graphics);
		} else {
			scoreDigitsSprite.setFrame(value - 1);
			scoreDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50 - i * 20, originY + 190);
			scoreDigitsSprite.paint(graphics);
		}
		scoreDigitsSprite.setFrame(17);
		scoreDigitsSprite.setPosition(originX + tableSprite.getWidth() - 50 - i * 20, originY + 210);
		scoreDigitsSprite.paint(graphics);
	}

	/**
	 * Draws digits from least significant upward, 15 px per row, using |value| % 10 so negative
	 * totals work. For example, -350 paints 0 (frame 9) at y 250, 5 at 235 and 3 at 220, and stops
	 * when value / 10 reaches 0.
	 */
	private void drawScoreDigits(int i, int row, int shift, int value) {
		while (true) {
			int digit = Math.abs(value) % 10;
			int next = value / 10;
			if (digit == 0) {
				scoreDigitsSprite.setFrame(9);
			} else {
				scoreDigitsSprite.setFrame(digit - 1);
			}
			scoreDigitsSprite.setPosition(originX + 45 + i * 52 - shift * 20, originY + 250 - row * 15);
			scoreDigitsSprite.paint(graphics);
			if (next == 0) {
				return;
			}
			value = next;
			row++;
		}
	}

	/**
	 * The frame alternates with the parity of the wall count: frames 2 and 3 for seats 0 to 2,
	 * frames 0 and 1 for seat 3. For example, 57 tiles gives seat 1 frame 3.
	 */
	private void drawExpression(int i) {
		if (expressionSprite == null) {
			try {
				expressionSprite = new Sprite(Image.createImage("/game/expression.png"), 42, 40);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		if (i == 0) {
			expressionSprite.setFrame(wallDeck.getRemaining() % 2 + 2);
		} else if (i == 1) {
			expressionSprite.setFrame(wallDeck.getRemaining() % 2 + 2);
		} else if (i == 2) {
			expressionSprite.setFrame(wallDeck.getRemaining() % 2 + 2);
		} else if (i == 3) {
			expressionSprite.setFrame(wallDeck.getRemaining() % 2);
		}
		expressionSprite.setPosition(originX + expressionPositions[i][0], originY + expressionPositions[i][1]);
		expressionSprite.paint(graphics);
	}

	/**
	 * Loads the named animation once per playback, anchoring it at effectPositions; for seats 1
	 * and 2 the spot is its bottom edge. Each call advances it by the full last frame period,
	 * sleep plus work.
	 */
	private void showEffect(int i, String name) {
		if (effectAnimation == null) {
			effectAnimation = FrameSprite.loadSprite(name, "/newsprite/");
			if (i == 0) {
				effectAnimation.setOffset(originX + effectPositions[i][0], originY + effectPositions[i][1]);
			} else if (i == 1) {
				effectAnimation.setOffset(originX + effectPositions[i][0], originY + effectPositions[i][1] - effectAnimation.getHeight());
			} else if (i == 2) {
				effectAnimation.setOffset(originX + effectPositions[i][0], originY + effectPositions[i][1] - effectAnimation.getHeight());
			} else if (i == 3) {
				effectAnimation.setOffset(originX + effectPositions[i][0], originY + effectPositions[i][1]);
			}
		}
		effectAnimation.paint(graphics);
		effectAnimation.update(frameDelayOffset + frameDuration);
	}

	/**
	 * info[0] is the effect kind and info[1] its index; ranges of the index pick the animation,
	 * and the label sheet (6 or 14 frames) uses info[1] as its frame. The label sits left of the
	 * animation, and kind 1 indices 3 to 5 are raised by half a label height.
	 */
	private void showEffectForTile(int i, byte[] info) {
		if (info[0] == 1) {
			if (info[1] < 3) {
				showEffect(i, "a_001");
			} else if (info[1] < 6) {
				showEffect(i, "a_002");
			}
		} else if (info[0] == 2) {
			if (info[1] < 3) {
				showEffect(i, "a_003");
			} else if (info[1] < 6) {
				showEffect(i, "a_004");
			} else if (info[1] < 9) {
				showEffect(i, "a_005");
			} else if (info[1] < 11) {
				showEffect(i, "a_006");
			} else if (info[1] < 14) {
				showEffect(i, "a_007");
			}
		}
		if (effectWordSprite == null) {
			if (info[0] == 1) {
				effectWordSprite = app.resources.loadSpriteSheet("/game/word_effectBefore.png", 6, 1);
			} else if (info[0] == 2) {
				effectWordSprite = app.resources.loadSpriteSheet("/game/word_effectIng.png", 14, 1);
			}
			effectWordSprite.setPosition(effectAnimation.getX() - effectWordSprite.getWidth(), effectAnimation.getY() + (effectAnimation.getHeight() - effectWordSprite.getHeight()) / 2);
			if (info[0] == 1 && info[1] < 6 && info[1] > 2) {
				effectWordSprite.setPosition(effectAnimation.getX() - effectWordSprite.getWidth(), effectAnimation.getY() + (effectAnimation.getHeight() - effectWordSprite.getHeight()) / 2 - effectWordSprite.getHeight() / 2);
			}
			effectWordSprite.setFrame(info[1]);
		}
		effectWordSprite.paint(graphics);
	}

	/**
	 * True once the animation shows the last entry of frameOrder.
	 */
	private boolean isEffectFinished() {
		if (effectAnimation.frameIndex == effectAnimation.frameOrder.length - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Plays seat i's effect, then applies it through applyTileBonus to the target seat, or to seat
	 * i when there is none. Afterwards the script is cleared, hidden is reset and pendingSkip lets
	 * phase 20 move on. Seat 0 uses its full animation (sequence 0 then 1); other seats use their
	 * avatar's enter-hold-leave cycle.
	 */
	private void drawPlayerTurn(int i) {
		if (i == 0) {
			try {
				if (musicPending) {
					GameScreen.sound.stop();
					GameScreen.sound.play("/sound/06.mid", "audio/midi", 1, true);
					musicPending = false;
				}
				playerStates[i].loadAnimation();
				playerStates[i].animation.paint(graphics);
				// Sequence 0 ends with the effect; once the effect finishes, sequence 1 starts and
				// the target seat's avatar enters.
				if (playerStates[i].animation.currentSequence == 0) {
					if (playerStates[i].animation.frameIndex == playerStates[i].animation.frameOrder.length - 1) {
						showEffectForTile(i, playerStates[i].extraData);
						if (isEffectFinished()) {
							playerStates[i].animation.setSequence(1);
							if (selectedPlayer != -1) {
								playerStates[selectedPlayer].entering = true;
							}
						}
					} else {
						playerStates[i].animation.nextFrame();
					}
				} else if (playerStates[i].animation.currentSequence == 1) {
					if (playerStates[i].animation.frameIndex == playerStates[i].animation.frameOrder.length - 1) {
						if (selectedPlayer == -1) {
							applyTileBonus(i, playerStates[i].extraData);
							playerStates[i].animation = null;
							pendingSkip = true;
							playerStates[i].extraData = null;
							playerStates[i].hidden = false;
							musicPending = true;
							System.gc();
						}
					} else {
						playerStates[i].animation.nextFrame();
					}
				}
				// The target avatar shows a reaction while it holds. When it has left, the effect
				// is applied to it.
				if (selectedPlayer != -1) {
					playerStates[selectedPlayer].sprite.paint(graphics);
					switch (playerStates[selectedPlayer].advance(true)) {
						case 1:
							drawExpression(selectedPlayer);
							return;
						case 2:
							if (!playerStates[selectedPlayer].leaving) {
								applyTileBonus(selectedPlayer, playerStates[i].extraData);
								playerStates[i].animation = null;
								pendingSkip = true;
								playerStates[i].extraData = null;
								playerStates[i].hidden = false;
								musicPending = true;
								System.gc();
							}
							break;
					}
				}
				return;
			} catch (Exception exception) {
				exception.printStackTrace();
				applyTileBonus(i, playerStates[i].extraData);
				playerStates[i].animation = null;
				pendingSkip = true;
				playerStates[i].extraData = null;
				playerStates[i].hidden = false;
				musicPending = true;
				return;
			}
		}
		// Other seats: the avatar enters and shows the effect while holding, then leaves. When
		// there is no target, the effect applies to that seat as soon as it has left.
		if (musicPending) {
			GameScreen.sound.stop();
			GameScreen.sound.play("/sound/06.mid", "audio/midi", 1, true);
			playerStates[i].entering = true;
			musicPending = false;
		}
		playerStates[i].sprite.paint(graphics);
		switch (playerStates[i].advance(false)) {
			case 1:
				showEffectForTile(i, playerStates[i].extraData);
				if (isEffectFinished()) {
					playerStates[i].holding = false;
					playerStates[i].leaving = true;
					if (selectedPlayer != -1) {
						playerStates[selectedPlayer].entering = true;
					}
				}
				break;
			case 2:
				if (!playerStates[i].leaving && selectedPlayer == -1) {
					applyTileBonus(i, playerStates[i].extraData);
					musicPending = true;
					pendingSkip = true;
					playerStates[i].extraData = null;
					playerStates[i].hidden = false;
				}
				break;
		}
		if (selectedPlayer != -1) {
			playerStates[selectedPlayer].sprite.paint(graphics);
			switch (playerStates[selectedPlayer].advance(true)) {
				case 1:
					drawExpression(selectedPlayer);
					return;
				case 2:
					if (!playerStates[selectedPlayer].leaving) {
						applyTileBonus(selectedPlayer, playerStates[i].extraData);
						expressionSprite = null;
						musicPending = true;
						pendingSkip = true;
						playerStates[i].extraData = null;
						playerStates[i].hidden = false;
					}
					break;
			}
		}
	}

	/**
	 * Gives each of seats 1 to 3 a 1-in-4 roll for a kind-1 effect before the round starts.
	 */
	private void dealInitialTiles(int i) {
		for (byte seat = 1; seat < 4; seat++) {
			tryClaimTile(4, 1, seat);
		}
	}

	/**
	 * A 1-in-6 roll for a kind-2 effect on the given seat.
	 */
	private void pushAction(int i, int seat) {
		tryClaimTile(6, 2, seat);
	}

	/**
	 * Rejection sampling: draws seats 0 to 3 until one differs from i, so seat 0 can be the
	 * result.
	 */
	private byte randomOtherSeat(int i) {
		int next;
		while ((next = Math.abs(random.nextInt()) % 4) == i) {
		}
		return (byte) next;
	}

	/**
	 * With chance 1 in `chance`, picks a random script row for the seat's character slot. The seat
	 * is marked hidden only when that row's first byte equals kind; every other outcome clears
	 * hidden.
	 */
	private void tryClaimTile(int chance, int kind, int seat) {
		int[] picks = new int[2];
		if (Math.abs(random.nextInt()) % chance == 0) {
			picks[0] = Math.abs(random.nextInt()) % GameScreen.stageScripts[GameScreen.slots[seat]].length;
			picks[1] = Math.abs(random.nextInt()) % GameScreen.stageScripts[GameScreen.slots[seat]][picks[0]].length;
			if (GameScreen.stageScripts[GameScreen.slots[seat]][picks[0]][0] == kind) {
				playerStates[seat].extraData = GameScreen.stageScripts[GameScreen.slots[seat]][picks[0]];
				playerStates[seat].hidden = true;
				return;
			}
			playerStates[seat].hidden = false;
			return;
		}
		playerStates[seat].hidden = false;
	}

	/**
	 * Kind 1, indices 0 to 2 set slot 0's level and 3 to 5 set slot 1's level (index - 3), keeping
	 * the higher level when already on. Their speed is overwritten from enemyData. Kind 2, indices
	 * 0 to 8 enable slots 2 to 4 with a turn count from enemyData, raising but never lowering an
	 * active count.
	 */
	private void applyTileBonus(int i, byte[] info) {
		if (info[0] == 1) {
			if (info[1] < 3) {
				if (playerStates[i].activeFlags[0]) {
					if (playerStates[i].delays[0] < info[1]) {
						playerStates[i].delays[0] = info[1];
					}
				} else {
					playerStates[i].activeFlags[0] = true;
					playerStates[i].delays[0] = info[1];
				}
				playerStates[i].speeds[0] = GameScreen.enemyData[info[0]][info[1]];
				return;
			}
			if (info[1] < 6) {
				if (playerStates[i].activeFlags[1]) {
					if (playerStates[i].delays[1] < info[1] - 3) {
						playerStates[i].delays[1] = (byte) (info[1] - 3);
					}
				} else {
					playerStates[i].activeFlags[1] = true;
					playerStates[i].delays[1] = (byte) (info[1] - 3);
				}
				playerStates[i].speeds[1] = GameScreen.enemyData[info[0]][info[1]];
				return;
			}
		} else if (info[0] == 2) {
			if (info[1] < 3) {
				if (!playerStates[i].activeFlags[2]) {
					playerStates[i].activeFlags[2] = true;
					playerStates[i].speeds[2] = GameScreen.enemyData[info[0]][info[1]];
					return;
				}
				if (playerStates[i].speeds[2] < GameScreen.enemyData[info[0]][info[1]]) {
					playerStates[i].speeds[2] = GameScreen.enemyData[info[0]][info[1]];
					return;
				}
			} else if (info[1] < 6) {
				if (!playerStates[i].activeFlags[3]) {
					playerStates[i].activeFlags[3] = true;
					playerStates[i].speeds[3] = GameScreen.enemyData[info[0]][info[1]];
					return;
				}
				if (playerStates[i].speeds[3] < GameScreen.enemyData[info[0]][info[1]]) {
					playerStates[i].speeds[3] = GameScreen.enemyData[info[0]][info[1]];
					return;
				}
			} else if (info[1] < 9) {
				if (!playerStates[i].activeFlags[4]) {
					playerStates[i].activeFlags[4] = true;
					playerStates[i].speeds[4] = GameScreen.enemyData[info[0]][info[1]];
					return;
				}
				if (playerStates[i].speeds[4] < GameScreen.enemyData[info[0]][info[1]]) {
					playerStates[i].speeds[4] = GameScreen.enemyData[info[0]][info[1]];
					return;
				}
			} else if (info[1] > 10) {
				switch (info[1] - 11) {
					case 0:
						baseScore = 100;
						fanMultiplier = 50;
						return;
					case 1:
						baseScore = 300;
						fanMultiplier = 150;
						return;
					case 2:
						baseScore = 500;
						fanMultiplier = 250;
						return;
				}
			}
		}
	}

	/**
	 * For each seat, every active slot's icon is placed one step further from the seat's anchor:
	 * up for seat 0, left for 1, down for 2, right for 3. iconIndex is raised before use, so the
	 * first icon already sits one step away, and it resets per seat.
	 */
	private void drawSkillIcons() {
		if (skillIconSprite != null) {
			for (byte seat = 0; seat < playerStates.length; seat++) {
				for (byte skill = 0; skill < playerStates[seat].activeFlags.length; skill++) {
					if (playerStates[seat].activeFlags[skill]) {
						iconIndex++;
						skillIconSprite.setFrame(skill);
						switch (seat) {
							case 0:
								skillIconSprite.setPosition(originX + actionIconPositions[seat][0], originY + actionIconPositions[seat][1] - skillIconSprite.getHeight() * iconIndex);
								break;
							case 1:
								skillIconSprite.setPosition(originX + actionIconPositions[seat][0] - skillIconSprite.getWidth() * iconIndex, originY + actionIconPositions[seat][1]);
								break;
							case 2:
								skillIconSprite.setPosition(originX + actionIconPositions[seat][0], originY + actionIconPositions[seat][1] + skillIconSprite.getHeight() * iconIndex);
								break;
							case 3:
								skillIconSprite.setPosition(originX + actionIconPositions[seat][0] + skillIconSprite.getWidth() * iconIndex, originY + actionIconPositions[seat][1]);
								break;
						}
						skillIconSprite.paint(graphics);
					}
				}
				iconIndex = 0;
			}
		}
	}
}
