/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: a DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
