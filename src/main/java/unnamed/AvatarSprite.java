/*
 * Slides a player avatar picture in from one edge of the play view, keeps it there for a while,
 * then slides it back out. The constructor parks the picture just outside the chosen edge and
 * works out a resting point inside the view. Callers set entering and then call advance once per
 * tick. advance runs the entering, holding and leaving phases in that order and reports the
 * current phase by its return value. loadAnimation separately loads a frame animation for the same
 * slot.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.GameScreen;

public final class AvatarSprite {

	public Sprite sprite;
	private int side;   // 0左, 1下, 2右, 3上
	/**
	 * Parked position fully outside the view on the chosen edge; the sprite starts here and comes
	 * back here when leaving ends.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Resting position while holding: the picture's near edge sits 20 px inside the view edge,
	 * e.g. on the left side offscreenX works out to offsetX + 20.
	 */
	private int offscreenX;
	private int offscreenY;
	
	private Random random = new Random();
	public FrameSprite animation;

	public boolean entering;
	public boolean holding;
	public boolean leaving;
	
	public boolean[] activeFlags = new boolean[5];
	public byte[] speeds = new byte[5];
	public byte[] delays = new byte[5];
	public byte holdCount;
	/**
	 * Number of ticks to stay while holding; because the test uses a post-increment, leaving
	 * starts on the 27th enabled call of advance.
	 */
	public byte holdTime = 25;
	public boolean hidden;
	public byte[] extraData;
	public boolean dirty;
	
	
	public AvatarSprite(GameScreen game, int side) {			// 0左, 1下, 2右, 3上
		this.side = side;
		// 讀取圖片檔
		try
		{
			// The picture is chosen by slot number plus one, e.g. slot 0 loads av1.png.
			sprite = new Sprite(Image.createImage("/select/av" + (GameScreen.slots[side] + 1) + ".png")); 
			
			if (side == 0)  //左邊
			{  
				targetX = GameScreen.offsetX - sprite.getWidth();
				targetY = GameScreen.offsetY + (GameScreen.viewHeight - sprite.getHeight()) / 2;
			} 
			else if (side == 1) //下面
			{  
				targetX = GameScreen.offsetX + (GameScreen.viewWidth - sprite.getWidth()) / 2;                 
				targetY = GameScreen.offsetY + GameScreen.viewHeight;				
			} 
			else if (side == 2)  // 右邊
			{  
				targetX = GameScreen.offsetX + GameScreen.viewWidth;
				targetY = GameScreen.offsetY + (GameScreen.viewHeight - sprite.getHeight()) / 2;
			} 
			else if (side == 3) // 上面
			{  
				targetX = GameScreen.offsetX + (GameScreen.viewWidth - sprite.getWidth()) / 2;            
				targetY = GameScreen.offsetY - sprite.getHeight();
			}
			
			updatePosition();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reads the sprite's current position, so it must run after updatePosition; the resting
		// point is the parked point moved toward the view centre by the picture size plus 20.
		if (side == 0)
		{
			offscreenX = sprite.getX() + sprite.getWidth() + 20;
			offscreenY = sprite.getY();
		}
		else if (side == 1)
		{
			offscreenX = sprite.getX();
			offscreenY = sprite.getY() - sprite.getHeight() - 20;
		}
		else if (side == 2)
		{
			offscreenX = sprite.getX() - sprite.getWidth() - 20;
			offscreenY = sprite.getY();
		}
		else if (side == 3)
		{
			offscreenX = sprite.getX();
			offscreenY = sprite.getY() + sprite.getHeight() + 20;
		}
	}

	// 更新位置
	public final void updatePosition () {		
		sprite.setPosition(targetX, targetY);
	}
	
	public final void loadAnimation () {		
		if (animation == null)
		{	
			// The shift applies to 0 or 1, so the suffix adds 0 or 8 at random: slot 2 gives man3
			// or man11. Loading happens only while animation is null, so a null result from
			// loadSprite is retried on the next call.
			animation = FrameSprite.loadSprite("man" + (GameScreen.slots[side] + 1 + (Math.abs(random.nextInt()) % 2 << 3)), "/newsprite/");		
		}
	}
	
	/**
	 * Returns 0 while entering, 1 while holding, 2 while leaving and -1 once all three flags are
	 * false; enable only gates the hold countdown.
	 */
	public final byte advance (boolean enable) {
		if (entering)
		{
			boolean complete = false;
			if (side == 0)
			{
				if (offscreenX <= sprite.getX())
				{
					sprite.setPosition(offscreenX, sprite.getY());
					complete = true;
				}
				else
				{
					// Moves half the remaining distance plus 3 px, so the step never drops to
					// zero, and snaps onto the resting point once it passes it. Example: from x
					// -40 toward 20 the steps are 33, 16, 8 and 4, reaching 21, which then snaps
					// to 20.
					sprite.move((offscreenX - sprite.getX()) / 2 + 3, 0);
				}
			}
			else if (side == 1)
			{
				if (offscreenY >= sprite.getY())
				{
					sprite.setPosition(sprite.getX(), offscreenY);
					complete = true;
				}
				else
				{
					sprite.move(0, (offscreenY - sprite.getY()) / 2 - 3);
				}
			}
			else if (side == 2)
			{
				if (offscreenX >= sprite.getX())
				{
					sprite.setPosition(offscreenX, sprite.getY());
					complete = true;
				}
				else
				{
					sprite.move((offscreenX - sprite.getX()) / 2 - 3, 0);
				}
			}
			else if (side == 3)
			{
				if (offscreenY <= sprite.getY())
				{
					sprite.setPosition(sprite.getX(), offscreenY);
					complete = true;
				}
				else
				{
					sprite.move(0, (offscreenY - sprite.getY()) / 2 + 3);
				}
			}
			
			if (complete)
			{
				entering = false;
				holding = true;
			}
			return 0;
		}		
		else if (holding)
		{
			if (enable && (holdCount++) > holdTime) //holdCount 為累加時間 達到停留時間後進入離開的狀態
			{
				holding = false;
				leaving = true;
				// Resetting the counter lets a later hold start counting from zero.
				holdCount = 0;
			}
			return 1;
		}	
		else if (leaving)
		{
			boolean complete = false;
			if (side == 0)
			{
				if (targetX >= sprite.getX())
				{
					sprite.setPosition(targetX, sprite.getY());
					complete = true;
				}
				else
				{
					// Uses the same halving step as entering, but aimed back at the parked point
					// with the 3 px bias pointing outward.
					sprite.move((targetX - sprite.getX()) / 2 - 3, 0);
				}
			}
			else if (side == 1)
			{
				if (targetY <= sprite.getY())
				{
					sprite.setPosition(sprite.getX(), targetY);
					complete = true;
				}
				else
				{
					sprite.move(0, (targetY - sprite.getY()) / 2 + 3);
				}
			}
			else if (side == 2)
			{
				if (targetX <= sprite.getX())
				{
					sprite.setPosition(targetX, sprite.getY());
					complete = true;
				}
				else
				{
					sprite.move((targetX - sprite.getX()) / 2 + 3, 0);
				}
			}
			else if (side == 3)
			{
				if (targetY >= sprite.getY())
				{
					sprite.setPosition(sprite.getX(), targetY);
					complete = true;
				}
				else
				{
					sprite.move(0, (targetY - sprite.getY()) / 2 - 3);
				}
			}
			
			if (complete)
			{
				// With all phase flags false, later calls return -1 until a caller sets entering
				// again.
				leaving = false; 
			}
			return 2;
		}
		return -1;
	}

}
