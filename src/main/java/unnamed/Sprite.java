package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite {

	public boolean loop = true;
	public boolean ended;
	public void reset() {
		this.frameState[0] = 0;
		this.frameState[1] = 0;
		this.frameState[2] = 0;
		this.frameState[3] = 0;
		this.needsRefresh = false;
	}
	private boolean needsRefresh;
	final public void setFrame(int animation, boolean force, boolean loop) {
		// Nothing changes unless forced or the animation differs, so repeated calls don't restart
		// it.
		if (!(force | animation != this.frameState[1])) {
			return;
		}
		this.frameState[1] = animation;
		this.frameState[3] = 0;
		this.frameState[2] = 0;
		this.frameState[0] = this.frameData.getAnimFrame(this.frameState[1], this.frameState[2]);
		this.ended = false;
		this.frameIndex = -1;
		this.loop = loop;
		// Makes the next update skip advancing, so the new first frame is not cut short by one
		// tick.
		this.needsRefresh = true;
	}
	final public void update()
	{
		if(this.needsRefresh)
		{
			this.needsRefresh = false;
		}
		else
		{
			this.ended = this.frameData.advance(this.frameState, this.loop);
		}
	}
	final public void draw(SpriteDrawer g, int x, int y, boolean flipX, boolean flipY)
	{
		if(!this.disabled)
		{
			// A frameIndex of -1 means the animation's current sprite is drawn.
			this.drawFrame(g, x, y, (this.frameIndex != -1) ? this.frameIndex : this.frameState[0], flipX, flipY);
		}
	}
	final public void drawFrame(SpriteDrawer g, int x, int y, int frame, boolean flipX, boolean flipY)
	{
		if(!this.disabled)
		{
			this.frameData.draw(g, this.images, x, y, frame, flipX, flipY);
		}
	}
	final public int getAnimation() {
		return this.frameState[1];
	}
	final public int getFrame() {
		return this.frameState[2];
	}
	/**
	 * Returns a shared array overwritten on every call, so copy it before calling again.
	 */
	final public short[] getCoordsA(boolean flip) {
		final int actualFrame = this.frameState[0];
		this.coordsA[0] = (short)(this.frameData.getOffsetA(actualFrame, 0, flip) + this.offsetX);
		this.coordsA[1] = (short)(this.frameData.getOffsetA(actualFrame, 1, flip) + this.offsetY);
		this.coordsA[2] = (short)(this.frameData.getOffsetA(actualFrame, 2, flip) + this.offsetX);
		this.coordsA[3] = (short)(this.frameData.getOffsetA(actualFrame, 3, flip) + this.offsetY);
		return this.coordsA;
	}
	final public short[] getCoordsB(boolean flip) {
		final int actualFrame = this.frameState[0];
		this.coordsB[0] = (short)(this.frameData.getOffsetB(actualFrame, 0, flip) + this.offsetX);
		this.coordsB[1] = (short)(this.frameData.getOffsetB(actualFrame, 1, flip) + this.offsetY);
		this.coordsB[2] = (short)(this.frameData.getOffsetB(actualFrame, 2, flip) + this.offsetX);
		this.coordsB[3] = (short)(this.frameData.getOffsetB(actualFrame, 3, flip) + this.offsetY);
		return this.coordsB;
	}
	/**
	 * The boxes are corner pairs: (sx, sy) to (sw, sh) and (ax, ay) to (bx, by). The comparisons
	 * are strict, so touching edges do not intersect.
	 */
	final public boolean intersects(int sx, int sy, int sw, int sh, int ax, int ay, int bx, int by) {
		if (this.hidden || this.disabled)
			return false;
		// A box whose two corners are equal never intersects.
		if ((sx == sw && sy == sh) || (ax == bx && ay == by))
			return false;
		if(ax < sw && ay < sh && bx > sx && by > sy) return true;
		return false;
	}
	/**
	 * Takes x, y, width, height with inclusive edges, so boxes that only touch count as
	 * overlapping.
	 */
	public static boolean boxesOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw;
	}
	public AnimationData frameData;
	public boolean hidden;
	private boolean disabled;
	public Image[] images;
	public int offsetX;
	public int offsetY;
	public int layer;
	// [0] = current frame, [1] = animation, [2] = frame index in animation, [3] = tick counter
	private int[] frameState;
	private short[] coordsA;
	private short[] coordsB;
	private int frameIndex;
	{
		this.frameIndex = -1;
		this.frameState = new int[4];
		this.coordsA = new short[4];
		this.coordsB = new short[4];
	}
}
