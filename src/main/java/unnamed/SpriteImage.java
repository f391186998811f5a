package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One image of an animation and its tile table. For the name n under imgDir the image is
 * imgDir + n + ".png" and the table imgDir + n + ".dat": a short count, then per tile its x, y,
 * width and height in the image as shorts.
 */
public final class SpriteImage {

	/**
	 * Images kept by loadImageRetained, by path, so that animations share them.
	 */
	private static Hashtable retained = new Hashtable();

	private Image image;
	private short[] tiles;

	private SpriteImage(String name, String imgDir) throws Exception {
		image = Image.createImage(imgDir + name + ".png");
		InputStream in = SpriteImage.class.getResourceAsStream(imgDir + name + ".dat");
		DataInputStream data = new DataInputStream(in);
		tiles = new short[data.readShort() * 4];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = data.readShort();
		}
		data.close();
	}

	/**
	 * Loads the image once and hands the same instance to every later caller; null on failure.
	 */
	public static SpriteImage loadImageRetained(String name, String imgDir) {
		SpriteImage sprite = (SpriteImage) retained.get(imgDir + name);
		if (sprite == null) {
			sprite = loadImage(name, imgDir);
			if (sprite != null) {
				retained.put(imgDir + name, sprite);
			}
		}
		return sprite;
	}

	/**
	 * Loads a fresh copy; null on failure.
	 */
	public static SpriteImage loadImage(String name, String imgDir) {
		try {
			return new SpriteImage(name, imgDir);
		} catch (Exception e) {
			System.out.println("load image fail:" + imgDir + name);
			return null;
		}
	}

	public final Image getImage() {
		return image;
	}

	public final int getX(int tile) {
		return tiles[tile * 4];
	}

	public final int getY(int tile) {
		return tiles[tile * 4 + 1];
	}

	public final int getWidth(int tile) {
		return tiles[tile * 4 + 2];
	}

	public final int getHeight(int tile) {
		return tiles[tile * 4 + 3];
	}
}
