/*
 * Accepts a Graphics and a size in its constructor and stores nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenBuffer {

	public ScreenBuffer(final Graphics graphics, final int width,
			final int height) {
	}
}
