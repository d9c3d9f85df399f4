package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Animation tables read from one binary stream: frame rectangles, sprites built from parts, and
 * animations made of timed sprite indices.
 */
public final class AnimationData {

	/**
	 * Fields are read strictly in stream order, so any change to the order or a value width shifts
	 * every later read. Counts are read unsigned.
	 */
	public void load(DataInputStream dis) throws Exception {
		this.header = dis.readInt();
		// Value widths of the following tables: 0 = byte, 1 = short, otherwise int
		final int coordType = readValue(dis, 0, true);
		final int frameCount = readValue(dis, 1, true);
		final int offsetType = readValue(dis, 0, true);
		final int spriteCount = readValue(dis, 1, true);
		final int spritePropType = readValue(dis, 0, true);
		final int frameRectType = readValue(dis, 0, true);
		final int animCount = readValue(dis, 1, true);
		final int animPropType = readValue(dis, 0, true);
		final int offTableSize = readValue(dis, 0, true);
		this.indexTable = new int[offTableSize];
		for (var i = 0; i < offTableSize; ++i) {
			this.indexTable[i] = dis.readUnsignedShort();
		}
		// Five shorts per rectangle: texture index, x, y, width, height. Rectangle 3 fills entries
		// 15 to 19.
		this.frameRects = new short[frameCount * 5];
		for (var i = 0; i < frameCount * 5; ++i) {
			this.frameRects[i] = (short)readValue(dis, coordType, true);
		}
		this.partSprites = new short[spriteCount][];
		this.offsetsA = new short[spriteCount][];
		this.offsetsB = new short[spriteCount][];
		for (var i = 0; i < spriteCount; ++i) {
			// A nonzero high nibble means four offsetsA values follow, and a nonzero low nibble
			// means four offsetsB values follow. Sets that are absent stay all zero.
			final int offBits = readValue(dis, 0, false);
			this.offsetsA[i] = new short[4];
			this.offsetsB[i] = new short[4];
			if ((offBits >> 4 & 0xFF) > 0) {
				for (var j = 0; j < 4; ++j) {
					this.offsetsA[i][j] = (short)readValue(dis, offsetType, false);
				}
			}
			if ((offBits & 0xF) > 0) {
				for (var j = 0; j < 4; ++j) {
					this.offsetsB[i][j] = (short)readValue(dis, offsetType, false);
				}
			}
			final int partCount = readValue(dis, 1, true);
			// Four shorts per part: flags (unsigned byte), rectangle index, x offset, y offset.
			this.partSprites[i] = new short[partCount * 4];
			for (var j = 0; j < partCount * 4; ++j) {
				if (j % 4 == 0) {
					this.partSprites[i][j] = (short)readValue(dis, 0, true);
				}
				else {
					this.partSprites[i][j] = (short)readValue(dis, spritePropType, false);
				}
			}
		}
		this.animFrames = new short[animCount][];
		this.frameCounts = new byte[animCount];
		this.frameParts = new byte[animCount * 5];
		for (var i = 0; i < animCount; ++i) {
			final int numFrames = readValue(dis, 1, false);
			this.frameCounts[i] = (byte)numFrames;
			// Pairs of values: the sprite index, then the number of ticks that frame lasts.
			this.animFrames[i] = new short[numFrames * 2];
			for (var j = 0; j < numFrames; ++j) {
				this.animFrames[i][j * 2] = (short)readValue(dis, frameRectType, false);
				this.animFrames[i][j * 2 + 1] = (short)readValue(dis, 0, false);
			}
			final int partDescriptor = readValue(dis, 0, false);
			// Five bytes per animation. The first holds the descriptor's high nibble. The other
			// four are read only when the low nibble is nonzero, and stay zero otherwise.
			this.frameParts[i * 5 + 0] = (byte)((partDescriptor & 0xF0) >> 4);
			if ((partDescriptor & 0xF) != 0x0) {
				for (var j = 1; j < 5; ++j) {
					this.frameParts[i * 5 + j] = (byte)readValue(dis, animPropType, false);
				}
			}
		}
	}
	/**
	 * A width of 0 reads a byte, 1 reads a short, and anything else reads an int. Packed reads
	 * bytes and shorts unsigned, while ints are always signed.
	 */
	private static int readValue(final DataInputStream dis, final int type, final boolean packed) throws IOException {
		if (type == 0) {
			return packed ? dis.readUnsignedByte() : dis.readByte();
		}
		if (type == 1) {
			return packed ? dis.readUnsignedShort() : dis.readShort();
		}
		return dis.readInt();
	}
	final public int getAnimFrame(final int animation, final int index) {
		// Even slots hold the sprite index, masked to 0..255.
		return this.animFrames[animation][index << 1] & 0xFF;
	}
	/**
	 * frameState holds the sprite, animation, frame and tick. When the tick reaches the frame's
	 * duration, the frame moves on. Past the last frame it wraps to 0 if looping, or stays on the
	 * last frame. It returns true each time the last frame's duration runs out.
	 */
	final public boolean advance(final int[] frameState, final boolean loop) {
		++frameState[3];
		if (frameState[3] < this.animFrames[frameState[1]][(frameState[2] << 1) + 1]) {
			return false;
		}
		++frameState[2];
		var doReset = false;
		if (frameState[2] > this.frameCounts[frameState[1]] - 1) {
			if (loop) {
				frameState[2] = 0;
			}
			else {
				--frameState[2];
			}
			doReset = true;
		}
		frameState[0] = this.getAnimFrame(frameState[1], frameState[2]);
		frameState[3] = 0;
		return doReset;
	}
	/**
	 * Part offsets are mirrored around (ox, oy) when flipped. A part's own flip bits are XORed
	 * with the caller's flips.
	 */
	final public void draw(final SpriteDrawer g, final Image[] spriteSheet, final int ox, final int oy, final int index, final boolean flipX, final boolean flipY) {
		final short[] set = this.partSprites[index];
		int transform = 0;
		int col = 0;
		int row = 0;
		final int clipW = g.graphics.getClipWidth();
		final int clipH = g.graphics.getClipHeight();
		var i = 0;
		while (i < set.length) {
			int rectIdx = set[i + 1] * 5;
			final int flags = set[i] & 0xFF;
			final short textureIdx = this.frameRects[rectIdx];
			final short frameX = this.frameRects[rectIdx + 1];
			final short frameY = this.frameRects[rectIdx + 2];
			final short frameW = this.frameRects[rectIdx + 3];
			final short frameH = this.frameRects[rectIdx + 4];
			final boolean mirrorH = flipX ^ (flags & 0x1) != 0x0;
			final boolean mirrorV = flipY ^ (flags & 0x2) != 0x0;
			final boolean rotate = (flags & 0x4) != 0x0;
			int destX;
			if (flipX) {
				destX = ox - set[i + 2];
			}
			else {
				destX = ox + set[i + 2];
			}
			int destY;
			if (flipY) {
				destY = oy - set[i + 3];
			}
			else {
				destY = oy + set[i + 3];
			}
			i += 4;
			final short regionW = rotate ? frameH : frameW;
			final short regionH = rotate ? frameW : frameH;
			// When drawn mirrored, or rotated without a horizontal mirror, the anchor is the far
			// edge, so the region size is subtracted to get the top-left corner.
			col = destX - (mirrorH ^ rotate ? regionW : 0);
			row = destY - (mirrorV ? regionH : 0);
			// Skips parts wholly outside the clip. The overlap test is inclusive, so parts that
			// only touch the clip edge are still drawn.
			if (!Sprite.boxesOverlap(col, row, regionW, regionH, 0, 0, clipW, clipH)) {
				continue;
			}
			if (rotate) {
				transform = (mirrorH ? 0 : 1) + (mirrorV ? 2 : 0) + 4;
			}
			else {
				// Codes follow the MIDP Sprite transform values: 2 mirrors horizontally, 1 flips
				// vertically, 3 does both.
				transform = (mirrorH ? 2 : 0) + (mirrorV ? 1 : 0);
			}
			g.drawRegion(spriteSheet[textureIdx], frameX, frameY, frameW, frameH, transform, col, row, 0);
		}
	}
	/**
	 * When flipped, the x bounds are negated and swapped so the left bound stays below the right
	 * one. For example, left -3 and right 5 become -5 and 3. The y bounds (1 and 3) are unchanged.
	 */
	final public short getOffsetA(final int index, final int component, final boolean flip) {
		if (flip) {
			if (component == 0) {
				return (short)(-this.offsetsA[index][2]);
			}
			if (component == 2) {
				return (short)(-this.offsetsA[index][0]);
			}
			return this.offsetsA[index][component];
		}
		else {
			return this.offsetsA[index][component];
		}
	}
	/**
	 * Same mirroring rule as getOffsetA, applied to the second offset set.
	 */
	final public short getOffsetB(final int index, final int component, final boolean flip) {
		if (flip) {
			if (component == 0) {
				return (short)(-this.offsetsB[index][2]);
			}
			if (component == 2) {
				return (short)(-this.offsetsB[index][0]);
			}
			return this.offsetsB[index][component];
		}
		else {
			return this.offsetsB[index][component];
		}
	}
	private short[] frameRects;
	private short[][] partSprites;
	private short[][] animFrames;
	private short[][] offsetsA;
	private short[][] offsetsB;
	private byte[] frameCounts;
	public byte[] frameParts;
	public int header;
	public int[] indexTable;
}
