/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: drawImage with a manipulation, done by MIDP's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	private static final int FLIP_HORIZONTAL = 8192;
	private static final int FLIP_VERTICAL = 16384;
	// MIDP transforms by [mirrored ? 4 : 0] + clockwise rotation / 90, the mirror applied first
	private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 7, 1, 4 };
	private Graphics graphics;

	DirectGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}

	// manipulation: counter-clockwise rotation in degrees (0, 90, 180, 270), then the flips
	public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
		final int rotation = manipulation & 511;
		final boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) ^ ((manipulation & FLIP_VERTICAL) != 0);
		int degrees = mirror ? rotation : (360 - rotation) % 360;
		if ((manipulation & FLIP_VERTICAL) != 0) {
			degrees = (degrees + 180) % 360;
		}
		this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[(mirror ? 4 : 0) + degrees / 90], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
