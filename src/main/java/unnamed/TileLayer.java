/*
 * Loads one layer of tile placements from a stream and draws them for a frame. read takes a
 * header, optional SpritePart records and then one record per cell into parallel arrays. draw
 * walks those arrays and resolves each cell through the FrameSprite's points and parts. It then
 * moves the cell for the requested orientation, combines the cell's own transform with that
 * orientation and issues one clipped drawRegion per cell. Orientation and per-cell rotation use
 * the MIDP Sprite transform numbers 0 to 7.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileLayer {

	/**
	 * Parallel arrays indexed by cell: a reference into FrameSprite.points, the x and y offsets
	 * inside the frame, and the cell's own Sprite transform; read gives all four the same length.
	 */
	private short[] cellRefs, offsetX, offsetY;
	private byte[] rotations;
	/**
	 * Stays null when the stream gives a part count of zero or less.
	 */
	private SpritePart[] sprites;
	public short type;
	public boolean visible;

	public TileLayer(DataInputStream dis) {
		read(dis);
	}

	/**
	 * Stream layout: short type, boolean visible, one int and two bytes that are read and dropped,
	 * a short part count with that many SpritePart records, a short cell count, then per cell a
	 * short reference, short x, short y and byte transform. On IOException the fields keep
	 * whatever was read so far.
	 */
	private void read(DataInputStream input) {
		try {
			type = input.readShort();
			visible = input.readBoolean();
			input.readInt();
			input.readByte();
			input.readByte();
			final short partCount = input.readShort();
			if (partCount > 0) {
				this.sprites = new SpritePart[partCount];
				for (int i = 0; i < this.sprites.length; i++) {
					this.sprites[i] = new SpritePart(input);
				}
			}
			this.cellRefs = new short[input.readShort()];
			this.offsetY = new short[this.cellRefs.length];
			this.offsetX = new short[this.cellRefs.length];
			this.rotations = new byte[this.cellRefs.length];
			for (int i = 0; i < this.cellRefs.length; i++) {
				this.cellRefs[i] = input.readShort();
				this.offsetX[i] = input.readShort();
				this.offsetY[i] = input.readShort();
				this.rotations[i] = input.readByte();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws every cell with the frame's top-left at originX, originY, transformed by
	 * orientationIndex. read must have filled the arrays, and frameSprite must supply every point
	 * and part the cells refer to.
	 */
	final void draw(final Graphics graphics, final FrameSprite frameSprite, final int originX,
			final int originY, final int orientationIndex) {
		// Walks the cells from last to first, so cell 0 is painted last and ends up on top.
		for (int i = this.cellRefs.length - 1; i >= 0; i--) {
			// The reference picks a point; the point's imageIndex picks the image in parts, and
			// its tileIndex gives the source rectangle inside that image.
			final TileCell cell = frameSprite.points[cellRefs[i]];
			final short offsetX = this.offsetX[i];
			final short offsetY = this.offsetY[i];
			final byte rotation = this.rotations[i];

			final SpriteImage image = frameSprite.parts[cell.imageIndex];
			final int imgX = image.getX(cell.tileIndex);
			final int imgY = image.getY(cell.tileIndex);
			final int width = image.getWidth(cell.tileIndex);
			final int height = image.getHeight(cell.tileIndex);

			// Orientation 0 keeps the stored offsets. Each other value mirrors and/or swaps them
			// inside the frame's width and height, subtracting the tile's width or height
			// depending on whether the cell itself is a quarter turn. Example for 2, unrotated:
			// frame width 64, offsetX 10 and tile width 16 give x = 64 - 10 - 16 = 38.
			int transformedX = offsetX;
			int transformedY = offsetY;
			if (orientationIndex == 2) {
				if (TileCell.isRotated(rotation)) {
					transformedX = frameSprite.getWidth() - offsetX - height;
				} else {
					transformedX = frameSprite.getWidth() - offsetX - width;
				}
			} else if (orientationIndex == 5) {
				if (TileCell.isRotated(rotation)) {
					transformedX = frameSprite.getWidth() - offsetY - width;
					transformedY = offsetX;
				} else {
					transformedX = frameSprite.getWidth() - offsetY - height;
					transformedY = offsetX;
				}
			} else if (orientationIndex == 3) {
				if (TileCell.isRotated(rotation)) {
					transformedX = frameSprite.getWidth() - offsetX - height;
					transformedY = frameSprite.getHeight() - offsetY - width;
				} else {
					transformedX = frameSprite.getWidth() - offsetX - width;
					transformedY = frameSprite.getHeight() - offsetY - height;
				}
			} else if (orientationIndex == 6) {
				if (TileCell.isRotated(rotation)) {
					transformedX = offsetY;
					transformedY = frameSprite.getHeight() - height - offsetX;
				} else {
					transformedX = offsetY;
					transformedY = frameSprite.getHeight() - width - offsetX;
				}
			} else if (orientationIndex == 7) {
				if (TileCell.isRotated(rotation)) {
					transformedX = frameSprite.getWidth() - offsetY - width;
					transformedY = frameSprite.getHeight() - offsetX - height;
				} else {
					transformedX = frameSprite.getWidth() - offsetY - height;
					transformedY = frameSprite.getHeight() - offsetX - width;
				}
			} else if (orientationIndex == 1) {
				if (TileCell.isRotated(rotation)) {
					transformedX = offsetX;
					transformedY = frameSprite.getHeight() - offsetY - width;
				} else {
					transformedX = offsetX;
					transformedY = frameSprite.getHeight() - offsetY - height;
				}
			} else if (orientationIndex == 4) {
				if (TileCell.isRotated(rotation)) {
					transformedX = offsetY;
					transformedY = offsetX;
				} else {
					transformedX = offsetY;
					transformedY = offsetX;
				}
			}
			// combine the cell's own transform with the layer orientation
			int transformedRotation = 0;
			// Rotation 0 yields the orientation and orientation 0 yields the rotation. Otherwise
			// the table is read by rotation, then orientation: rotation 1 with orientation 1 gives
			// 0, and rotation 4 with orientation 2 gives 5. A rotation outside 0 to 7 yields 0,
			// and so does an orientation outside 0 to 7 when the rotation is 1 to 7.
			switch (rotation) {
			case 0:
				transformedRotation = orientationIndex;
				break;
			case 1:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 0;
					break;
				case 2:
					transformedRotation = 3;
					break;
				case 3:
					transformedRotation = 2;
					break;
				case 4:
					transformedRotation = 5;
					break;
				case 5:
					transformedRotation = 4;
					break;
				case 6:
					transformedRotation = 7;
					break;
				case 7:
					transformedRotation = 6;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			case 2:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 3;
					break;
				case 2:
					transformedRotation = 0;
					break;
				case 3:
					transformedRotation = 1;
					break;
				case 4:
					transformedRotation = 6;
					break;
				case 5:
					transformedRotation = 7;
					break;
				case 6:
					transformedRotation = 4;
					break;
				case 7:
					transformedRotation = 5;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			case 3:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 2;
					break;
				case 2:
					transformedRotation = 1;
					break;
				case 3:
					transformedRotation = 0;
					break;
				case 4:
					transformedRotation = 7;
					break;
				case 5:
					transformedRotation = 6;
					break;
				case 6:
					transformedRotation = 5;
					break;
				case 7:
					transformedRotation = 4;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			case 4:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 6;
					break;
				case 2:
					transformedRotation = 5;
					break;
				case 3:
					transformedRotation = 7;
					break;
				case 4:
					transformedRotation = 0;
					break;
				case 5:
					transformedRotation = 2;
					break;
				case 6:
					transformedRotation = 1;
					break;
				case 7:
					transformedRotation = 3;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			case 5:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 7;
					break;
				case 2:
					transformedRotation = 4;
					break;
				case 3:
					transformedRotation = 6;
					break;
				case 4:
					transformedRotation = 1;
					break;
				case 5:
					transformedRotation = 3;
					break;
				case 6:
					transformedRotation = 0;
					break;
				case 7:
					transformedRotation = 2;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			case 6:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 4;
					break;
				case 2:
					transformedRotation = 7;
					break;
				case 3:
					transformedRotation = 5;
					break;
				case 4:
					transformedRotation = 2;
					break;
				case 5:
					transformedRotation = 0;
					break;
				case 6:
					transformedRotation = 3;
					break;
				case 7:
					transformedRotation = 1;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			case 7:
				switch (orientationIndex) {
				case 0:
					transformedRotation = rotation;
					break;
				case 1:
					transformedRotation = 5;
					break;
				case 2:
					transformedRotation = 6;
					break;
				case 3:
					transformedRotation = 4;
					break;
				case 4:
					transformedRotation = 3;
					break;
				case 5:
					transformedRotation = 1;
					break;
				case 6:
					transformedRotation = 2;
					break;
				case 7:
					transformedRotation = 0;
					break;
				default:
					transformedRotation = 0;
					break;
				}
				break;

			default:
				transformedRotation = 0;
				break;
			}

			// The frame-relative position is shifted by the origin passed in.
			final int x = transformedX + originX;
			final int y = transformedY + originY;

			// A quarter-turn result covers an area height wide and width tall, so the clip test
			// gets the two swapped. Cells wholly outside the clip are skipped, and anchor 0 places
			// each region by its top-left corner.
			if (TileCell.isRotated(transformedRotation)) {
				if (TileCell.isInClip(graphics, x, y, height, width)) {
					graphics.drawRegion(image.getImage(), imgX, imgY, width,
							height, transformedRotation, x, y, 0);
				}
			} else if (TileCell.isInClip(graphics, x, y, width, height)) {
				graphics.drawRegion(image.getImage(), imgX, imgY, width, height,
						transformedRotation, x, y, 0);
			}
		}
	}
}
