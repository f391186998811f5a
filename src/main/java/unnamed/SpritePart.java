package unnamed;

import java.io.DataInputStream;

/**
 * A box of one animation frame: x, y, width and height.
 */
public final class SpritePart {

	public short x;
	public short y;
	public short width;
	public short height;

	/**
	 * Reads x, y, width and height as shorts. On failure the fields keep 0 or whatever was read.
	 */
	public SpritePart(final DataInputStream input) {
		try {
			this.x = input.readShort();
			this.y = input.readShort();
			this.width = input.readShort();
			this.height = input.readShort();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
