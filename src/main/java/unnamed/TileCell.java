/*
 * Holds one tile reference read from a stream: an image index and a tile within that image. Its
 * two static helpers serve layer drawing: one tells whether a Sprite transform swaps width and
 * height, the other whether a rectangle reaches the clip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class TileCell {

	public short tileIndex;
	public byte imageIndex;
	
	/**
	 * Reads the image index byte, then the tile index. On failure the fields keep 0 or whatever was
	 * read.
	 */
	public TileCell(final DataInputStream input) {
		try {
			this.imageIndex = input.readByte();
			this.tileIndex = input.readShort();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for the four quarter-turn transforms, whose drawn width equals the tile's height.
	 */
	static boolean isRotated(final int rotation) {
		switch (rotation) {
		default:
			return false;
		case Sprite.TRANS_MIRROR_ROT270:
		case Sprite.TRANS_ROT90:
		case Sprite.TRANS_ROT270:
		case Sprite.TRANS_MIRROR_ROT90:
			return true;
		}
	}

	/**
	 * A loose overlap test with inclusive lower bounds: with a clip at x 0 and width 240, a
	 * 16-wide tile passes for x from -16 to 239.
	 */
	static boolean isInClip(final Graphics graphics, final int x,
			final int y, final int width, final int height) {
		return (x >= graphics.getClipX() - width)
				&& (x < graphics.getClipX()
						+ graphics.getClipWidth())
				&& (y >= graphics.getClipY() - height)
				&& (y < graphics.getClipY()
						+ graphics.getClipHeight());
	}
}
