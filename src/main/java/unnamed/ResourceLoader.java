package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the screens' images from the jar as sprites.
 */
public final class ResourceLoader {

	/**
	 * One frame, the whole image.
	 */
	public final Sprite loadSprite(String path) {
		return loadSpriteSheet(path, 1, 1);
	}

	/**
	 * Frame size is the image size divided by the grid, so the image must split evenly. On failure
	 * the path is printed and null is returned.
	 */
	public final Sprite loadSpriteSheet(String path, int cols, int rows) {
		try {
			Image image = Image.createImage(path);
			return new Sprite(image, image.getWidth() / cols, image.getHeight() / rows);
		} catch (Exception e) {
			System.out.println("load image fail:" + path);
			return null;
		}
	}
}
