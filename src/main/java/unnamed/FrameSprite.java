/*
 * Parses a binary sprite resource into image parts, tile cells, frame layers and optional frame
 * sequences, then plays and draws those frames. loadSprite opens the resource and hands the stream
 * to the constructor, which reads everything through readData and picks the starting frame order.
 * update adds elapsed time and moves frameIndex through frameOrder, using each frame's type value
 * as its duration. paint draws the frame at that index either straight to the target or through an
 * offscreen buffer that turns it into a one-color silhouette.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite
{
	/**
	 * Sprite box size from the stream header; it sizes the clip, the offscreen buffer and what
	 * getWidth and getHeight return for every frame.
	 */
	private short width = 100; 
	private short height = 100;
	
	/**
	 * 圖素資料
	 */
	public SpriteImage[] parts;
	/**
	 * 刻板資料
	 */
	public TileCell[] points; 
	/**
	 * 圖格資料
	 */
	private TileLayer[] frames; 
	/**
	 * 是否在繪製時裁剪
	 */
	private boolean clipEnabled;

	//sequentData 迭帶次序
	private short[][] sequenceFrames;
	//sequentData 位移
	private short[][] sequenceOffsetX;
	private short[][] sequenceOffsetY;

	private int offsetX;
	private int offsetY;

	/**
	 * Index into frameOrder, not into frames; the per-frame offset arrays share this index.
	 */
	public int frameIndex;
	public short[] frameOrder;
	private short[] frameOffsetXs; //每幀位移
	private short[] frameOffsetYs;
	
	/**
	 * 可見
	 */
	private boolean visible = true;
	/**
	 * 使用緩存繪製
	 */
	private boolean useBuffer = true;

	private Image buffer; 
	private Graphics bufferGraphics;  
	private int[] bufferPixels; 

	// 設定遮罩色(也可為PINK,GREEN,BLUE等) 讓原本要透明掉的東西不會被透明掉
	private int maskColor = 0xFFFFFFFF;

	private int spareCounter = 0;

	public byte currentSequence;
	/**
	 * 累計時間
	 */
	private int elapsedTime=0;

	/**
	 * 從資料流讀取精靈資料
	 * @param in
	 * @param imgDir
	 * @param gfx
	 */
	private FrameSprite(DataInputStream in,String imgDir,boolean gfx)
	{
		readData(in, imgDir,false);

		// 載入該物件後 --> 直接設定為第一筆sequence

		if (sequenceFrames != null)
		{
			// setSequence(0) copies the first sequence's order, which is null when that sequence
			// was stored with no frames. The fallback below then plays every frame in stored order
			// with no offsets, e.g. 4 frames give {0,1,2,3}.
			setSequence(0);   
			if (frameOrder == null || frameOrder.length == 0)
			{

				//預設frameOrder是全部秀出  FrameOrder.length的值決定frameIndex最高到第幾個frame
				frameOrder = new short[frames.length];	//frames是全部圖格資料  frames.length是全部圖格數
				for (int i=0;i<frameOrder.length;i++)
				{
					frameOrder[i] = (short)i;
				}

				frameOffsetXs = null;   
				frameOffsetYs = null;
			}
		}
		else
		{

			//預設frameOrder是全部秀出  FrameOrder.length的值決定frameIndex最高到第幾個frame
			frameOrder = new short[frames.length];	//frames是全部圖格資料  frames.length是全部圖格數
			// Without any sequences the same identity order is used.
			for (int i=0;i<frameOrder.length;i++)
			{
				frameOrder[i] = (short)i;
			}

			frameOffsetXs = null;   
			frameOffsetYs = null;

		}

	}

	/**
	 * Stream layout: short width and short height; a byte part count, then one int per part used
	 * as a decimal file name; a short cell count; a short frame count; a boolean clip flag; a byte
	 * sequence count. Each sequence then has a UTF name that is skipped, a short frame count, and
	 * for each frame a frame index, X offset and Y offset as shorts. An IOException is only
	 * printed, leaving later fields as they were.
	 */
	private void readData(DataInputStream in,String imgDir,boolean gfx)
	{
		try
		{						
			//********************* 讀取 FrameSprite檔案的 基本資料 *********************
			// (先讀 寬度與高度)
			width = in.readShort();
			height = in.readShort();
			
			//********************* 讀取 圖片資料 *********************
			// 從檔案讀取圖片陣列長度
			parts = new SpriteImage[in.readByte()];
			for(int i=0; i<parts.length; i++)
			{
				// 依據圖片陣列長度，讀取parts[]陣列中的資料--> 於SpriteImage類別 完成!
				if  (!gfx)
				{
					// Only the constructor calls readData, always with gfx false, so parts are
					// loaded through this branch.
					parts[i] = SpriteImage.loadImageRetained(String.valueOf(in.readInt()), imgDir);
				}
				else
				{
					parts[i] = SpriteImage.loadImage(String.valueOf(in.readInt()), imgDir);
				}
			}

			//********************* 讀取 points資料 (短整形) *********************
			//(刻板資料)
			points = new TileCell[in.readShort()];	
			//依據 points.length陣列長度，讀取points陣列中的資料
			for(int i=0; i<points.length; i++)
			{
				// 產生當個points的格式 的實體 --> 於 TileCell類別完成
				points[i] = new TileCell(in);	
			}

			//********************* 讀取 frames資料 短整形 *********************
			//(圖格資料)
			frames = new TileLayer[in.readShort()];
			//依據 frames.length陣列長度，讀取 frames陣列中的資料
			for(int i=0; i<frames.length; i++)
			{
				// 產生當個frames的格式 的實體 --> 於 TileLayer類別完成
				frames[i] = new TileLayer(in);
			}

			// 是否在繪製時裁剪clip 
			clipEnabled = in.readBoolean();

			//********************* 讀取 sequence資料 *********************
			// 連續幾筆sequentData資料
			byte sequentSize = in.readByte();
			if (sequentSize > 0)
			{
				sequenceFrames = new short[sequentSize][];
				sequenceOffsetX = new short[sequentSize][];
				sequenceOffsetY = new short[sequentSize][];
				for(int ss=0; ss<sequentSize; ss++)
				{
					// 忽略不讀到name的變數
					// -----------------
					in.readUTF();
					short[] order,xs,ys;
					short orderSize = in.readShort();
					// A sequence with zero frames leaves its three slots null.
					if (orderSize > 0)
					{
						// 每幀讀取 圖格編號, X位移, Y位移
						order = new short[orderSize];
						xs = new short[order.length];
						ys = new short[order.length];
						for (int m=0;m<order.length;m++)
						{
							order[m] = in.readShort();
							xs[m] = in.readShort();
							ys[m] = in.readShort();
						}
						sequenceFrames[ss] = order;
						sequenceOffsetX[ss] = xs;
						sequenceOffsetY[ss] = ys;
					}
				}

			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * 切換到指定的sequence，並將frameIndex歸零
	 *
	 * @param s sequence編號
	 */
	public final void setSequence(int s) 
	{
		// An index past the last sequence is logged and ignored, keeping the current order and
		// frameIndex; with no sequences only currentSequence changes.
		if (sequenceFrames != null && s >= sequenceFrames.length)
		{
			// 若設定的 sequentData編號比 最大值還大，那就不要讓他執行，並印出log
			System.out.println("設定的frameSequentData超過最大長度");
			return;
		}

		this.currentSequence = (byte)s;
		if (sequenceFrames != null)
		{

			frameOrder = sequenceFrames[s];		//取得迭帶順序
			frameOffsetXs = sequenceOffsetX[s];	//取得X位移
			frameOffsetYs = sequenceOffsetY[s]; //取得Y位移

			frameIndex=0;

		}
	}

	/**
	 * 下一幀
	 * 回傳true表示已繞回第一幀
	 * 
	 * @return
	 */
	public final boolean nextFrame()              
	{
		// Wraps modulo the order length and reports the wrap: with 3 frames, index 2 becomes 0 and
		// true is returned.
		int idx = frameIndex+1;
		frameIndex = idx%frameOrder.length;
		if (idx >= frameOrder.length) return true;
		return false;
	}

	/**
	 * 更新
	 * @param elapsedTime
	 */
	public final boolean update(long elapsedTime)
	{//返回是否切換了幀
		boolean rev = false;
		// Leftover time carries between calls, so short ticks still add up to a frame change.
		this.elapsedTime = (int)(this.elapsedTime + elapsedTime);
		// The remainder is taken modulo the new frame's duration rather than by subtraction.
		// Example: with durations 100 then 50, update(130) moves to the second frame and keeps 30,
		// which does not exceed 50, so one step is taken and true is returned.
		while ( this.elapsedTime > currentFrame().type)
		{
			nextFrame();	//設定下一幀
			//剩餘時間
			this.elapsedTime = this.elapsedTime % currentFrame().type;
			rev = true;
		}
		return rev;
	}

	// 目前的frame
	private TileLayer currentFrame() 
	{
		try
		{
			// On an out-of-range index the sizes are printed and null is returned.
			return frames[frameOrder[frameIndex]];	// frameOrder[frameIndex] = 目前所要播放的動畫動作
			// frames[frameOrder[frameIndex]] = 目前所要播放的動畫!
		}
		catch(Exception e)
		{
			System.out.println(frames.length+" "+frameOrder.length+" "+frameIndex);		

		}
		return null;
	}

	/**
	 * 設定位移座標
	 * @param x
	 * @param y
	 */
	public final void setOffset(int x,int y)
	{
		offsetX = x;
		offsetY = y;
	}



	/**
	 * 繪製
	 * @param g
	 */
	public final void paint(Graphics g)
	{
		paint(g,0,0);
	}

	
	/**
	 * 繪製
	 * @param g
	 */
	private void paint(Graphics g,int offsetX,int offsetY)
	{
		if ( !visible )	
		{
			return;
		}

		offsetX+=getFrameOffsetX();
		offsetY+=getFrameOffsetY();

		int tmpClipX = g.getClipX();
		int tmpClipY = g.getClipY();
		int tmpClipWidth = g.getClipWidth();
		int tmpClipHeight = g.getClipHeight();

		if (clipEnabled)
		{
			// The clip uses the sprite position without the frame offset, so the box stays fixed
			// while frames shift inside it. The caller's clip is saved above and restored at the
			// end because setClip replaces it.
			g.setClip(this.offsetX, this.offsetY, this.width, this.height);
		}

		TileLayer tileLayer = currentFrame();
		if ( useBuffer && tileLayer.visible )		// 使用緩存繪製
		{
			// The buffer is created once, on the first buffered paint, at the header size.
			if ( buffer == null )
			{
				buffer = Image.createImage(width, height);           //產生一個記憶體圖片提供到這個精靈的圖示大小
				bufferGraphics = buffer.getGraphics();               // 取得記憶體圖示的graphics物件
				bufferPixels = new int[width * height];              // 取得緩衝圖片(記憶體圖片)的pixel陣列
			}
			// Clears with the buffer graphics' current color, left at its default black since this
			// code never sets it, so cleared areas read back as opaque black and become
			// transparent below.
			bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		}

		if ( useBuffer && tileLayer.visible )		// 使用緩存繪製
		{
			// Inside the buffer the frame is drawn at its frame offset only, and the sprite
			// position is applied when the buffer is copied out, so parts shifted outside width by
			// height are cut off.
			tileLayer.draw( bufferGraphics, this, offsetX, offsetY,0 ); 		       // 將這幀的資料畫入記憶體圖片
		}
		else
		{
			tileLayer.draw( g, this, this.offsetX+offsetX, this.offsetY+offsetY,0 );
		}

		if (useBuffer && tileLayer.visible)		//使用緩衝記憶體圖片
		{

			//將這幀記憶體圖片畫到螢幕上: 黑色像素轉為透明，其餘填上遮罩色
			buffer.getRGB(bufferPixels,0,width,0,0,width,height);
			for(int i=0;i<bufferPixels.length;i++)
			{
				if (bufferPixels[i] ==0xFF000000)
				{
					bufferPixels[i] =0x00000000;
				}
				else
				{
					bufferPixels[i] = maskColor ;
				}
			}
			// processAlpha true makes the zeroed pixels transparent, leaving a solid maskColor
			// silhouette of the frame.
			g.drawRGB(bufferPixels, 0,buffer.getWidth(), this.offsetX, this.offsetY,buffer.getWidth(),buffer.getHeight(),true);
		}


		g.setClip(tmpClipX, tmpClipY,tmpClipWidth,tmpClipHeight);
	}


	/**
	 * 取得當前 frame 寬度
	 * @return
	 */
	public final int getWidth()
	{
		return width;
	}
	/**
	 * 取得當前 frame 高度
	 * @return
	 */
	public final int getHeight()
	{
		return height;
	}
	/**
	 * 取得當前 frame X座標
	 * @return
	 */
	public final int getX()
	{
		// Sprite position plus the current frame's offset from its sequence.
		return offsetX+getFrameOffsetX();
	}
	/**
	 * 取得當前 frame Y座標
	 * @return
	 */
	public final int getY()
	{
		return offsetY+getFrameOffsetY();
	}

	/**
	 * 當前 frame X位移值
	 * @return
	 */
	private int getFrameOffsetX()
	{
		// No offsets are stored when the identity order is in use, so 0 is returned then.
		return frameOffsetXs != null ?frameOffsetXs[frameIndex]:0;   // 看看有沒有x位移
	}

	/**
	 * 當前 frame Y位移值
	 * @return
	 */
	private int getFrameOffsetY()
	{
		return frameOffsetYs != null ?frameOffsetYs[frameIndex]:0;
	}



	/**
	 * 從資源檔載入精靈
	 * @param spriteName
	 * @param spriteDir 圖片資料路徑
	 * @return
	 */
	public static FrameSprite loadSprite(String spriteName,String spriteDir)
	{
		// The same directory is passed on as the folder for part images. A missing resource is
		// logged and gives null, so callers must check the result.
		InputStream spriteIn = FrameSprite.class.getResourceAsStream(spriteDir+spriteName);
		
		if (spriteIn == null)
		{
			System.out.println("newsprite error "+ spriteName);
			return null;
			
		}
		DataInputStream in = new DataInputStream( spriteIn );

		FrameSprite sprite = new FrameSprite(in,spriteDir,false);
		try
		{
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return sprite;
	}

}
