/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: a full-screen Canvas; the game sets the full-screen mode itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Not full-screen on its own, unlike Nokia's FullCanvas.
 */
public abstract class FullCanvas extends Canvas {
}
