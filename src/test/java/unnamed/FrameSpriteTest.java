package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * A frame animation read from its sprite file.
 */
public class FrameSpriteTest {

	@Test
	public void anEmptyFirstSequenceShowsEveryFrame() throws Exception {
		File dir = new File(FrameSpriteTest.class.getResource("/").toURI());
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "emptyFirst")));
		// 10 by 10, no images, no cells, one frame with no parts, no clip.
		out.writeShort(10);
		out.writeShort(10);
		out.writeByte(0);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(100);
		out.writeBoolean(true);
		out.writeInt(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeBoolean(false);
		// One sequence, with no frames.
		out.writeByte(1);
		out.writeUTF("idle");
		out.writeShort(0);
		out.close();
		FrameSprite sprite = FrameSprite.loadSprite("emptyFirst", "/");
		assertEquals(1, sprite.frameOrder.length);
		sprite.update(150);
		assertEquals(0, sprite.frameIndex);
	}
}
