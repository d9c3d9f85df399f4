/*
 * Abstract screen contract: entry setup, input handling, per-tick update and drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {

	public abstract void onEnter();
	public abstract void handleInput();
	public abstract void update();
	public abstract void render(Graphics g);
	
}
