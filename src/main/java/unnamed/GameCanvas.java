package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * All key state is static, so every canvas instance shares one input state and one queue.
 */
public abstract class GameCanvas extends FullCanvas {
	/**
	 * -1 means unset, and the fixed soft-key codes in mapKeyCode are used instead.
	 */
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;
	public static int keyState;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static int lastPressed;
	public static int holdCounter;
	public static int repeatDelay;
	public static int pendingKeys;
	public boolean gameKeyMode = true;
	/**
	 * One slot is always kept empty to tell a full queue from an empty one, so it holds at most 31
	 * states.
	 */
	public static int queueSize = 32;
	// Ring buffer of key states waiting to be processed
	public static int[] keyQueue = new int[GameCanvas.queueSize];
	public static int queueTail;
	public static int queueHead;
	public GameCanvas()
	{
		GameCanvas.repeatDelay = 4;
	}
	public GameCanvas(final int leftSoftKey, final int rightSoftKey)
	{
		GameCanvas.repeatDelay = 4;
		GameCanvas.leftSoftKey = leftSoftKey;
		GameCanvas.rightSoftKey = rightSoftKey;
	}
	public void paint(final Graphics graphics) {
		this.renderFrame(this.createDrawer(graphics), graphics);
	}
	public abstract void renderFrame(final SpriteDrawer drawer, final Graphics graphics);
	public abstract SpriteDrawer createDrawer(final Graphics graphics);
	public static void resetKeys() {
		GameCanvas.keyState = 0;
		GameCanvas.lastPressed = 0;
		GameCanvas.pressedKeys = (GameCanvas.releasedKeys = 0);
		GameCanvas.heldKeys = 0;
		GameCanvas.holdCounter = 0;
		GameCanvas.pendingKeys = 0;
		for (int loopVar = 0; loopVar < GameCanvas.queueSize; ++loopVar) {
			GameCanvas.keyQueue[loopVar] = 0;
		}
		GameCanvas.queueTail = (GameCanvas.queueHead = 0);
	}
	private static boolean enqueueKey(final int key) {
		// When the queue is full the state is dropped, and callers ignore the false result.
		if ((GameCanvas.queueTail + 1) % GameCanvas.queueSize == GameCanvas.queueHead) {
			return false;
		}
		GameCanvas.keyQueue[GameCanvas.queueTail] = key;
		GameCanvas.queueTail = (GameCanvas.queueTail + 1) % GameCanvas.queueSize;
		return true;
	}
	private static int dequeueKey() {
		// An empty queue yields the live pendingKeys, so a held key stays down.
		if (GameCanvas.queueTail == GameCanvas.queueHead) {
			return GameCanvas.pendingKeys;
		}
		final int keyCode = GameCanvas.keyQueue[GameCanvas.queueHead];
		GameCanvas.queueHead = (GameCanvas.queueHead + 1) % GameCanvas.queueSize;
		return keyCode;
	}
	/**
	 * Meant to run once per tick. For example, going from 0x5 to 0x6 gives pressed 0x2 and
	 * released 0x1.
	 */
	public static void updateKeys() {
		final int keyState = dequeueKey();
		GameCanvas.pressedKeys = (~GameCanvas.keyState & keyState);
		GameCanvas.releasedKeys = (GameCanvas.keyState & ~keyState);
		GameCanvas.keyState = keyState;
		++GameCanvas.holdCounter;
		if (GameCanvas.pressedKeys != 0) {
			// A second press of the same keys within repeatDelay ticks counts as a repeat
			if (GameCanvas.lastPressed == 0 || GameCanvas.holdCounter >= GameCanvas.repeatDelay || GameCanvas.lastPressed != GameCanvas.pressedKeys) {
				// heldKeys is set for one tick only. Clearing lastPressed makes the next press
				// start a fresh sequence.
				GameCanvas.heldKeys = (GameCanvas.holdCounter = 0);
				GameCanvas.lastPressed = GameCanvas.pressedKeys;
			}
			else {
				GameCanvas.heldKeys = GameCanvas.pressedKeys;
				GameCanvas.lastPressed = 0;
			}
		}
		else if (GameCanvas.heldKeys != 0) {
			GameCanvas.heldKeys = 0;
		}
	}
	public static boolean isKeyDown(final int key) {
		if ((GameCanvas.keyState & key) != 0x0) {
			return true;
		}
		return false;
	}
	public static boolean isKeyRepeated(final int key) {
		if ((GameCanvas.heldKeys & key) != 0x0) {
			return true;
		}
		return false;
	}
	public static boolean isKeyPressed(final int key) {
		if ((GameCanvas.pressedKeys & key) != 0x0) {
			return true;
		}
		return false;
	}
	public static boolean isKeyReleased(final int key) {
		if ((GameCanvas.releasedKeys & key) != 0x0) {
			return true;
		}
		return false;
	}
	public void keyPressed(final int keyCode) {
		final int key = this.mapKeyCode(keyCode);
		// Each press or release queues a full mask snapshot, so a press and a release in the same
		// tick are seen on separate updates.
		GameCanvas.pendingKeys |= key;
		enqueueKey(GameCanvas.pendingKeys);
	}
	public void keyReleased(final int keyCode) {
		final int key = this.mapKeyCode(keyCode);
		GameCanvas.pendingKeys &= ~key;
		enqueueKey(GameCanvas.pendingKeys);
	}
	// Translates a device key code into this canvas's key bit mask
	final public int mapKeyCode(final int keyCode) {
		int key = 0;
		try {
			// Exceptions from getGameAction are ignored, and the key then stays 0.
			switch (getGameAction(keyCode)) {
				case LEFT: {
					key = 0x1;
					break;
				}
				case RIGHT: {
					key = 0x2;
					break;
				}
				case UP: {
					key = 0x4;
					break;
				}
				case DOWN: {
					key = 0x8;
					break;
				}
			}
		}
		catch (Exception ed) {}
		// This code returns immediately, before the number-pad and soft-key mappings.
		if(Math.abs(keyCode) == 5 || Math.abs(keyCode) == 20)
		{
			return 16;
		}
		// In game-key mode the number pad gets its own bits. Otherwise 4, 6, 2, 8 and 5 alias the
		// direction and fire bits.
		if(this.gameKeyMode)
		{
			switch (Math.abs(keyCode))
			{
				case KEY_NUM4: {
					key = 0x200;
					break;
				}
				case KEY_NUM6: {
					key = 0x400;
					break;
				}
				case KEY_NUM2: {
					key = 0x100;
					break;
				}
				case KEY_NUM8: {
					key = 0x800;
					break;
				}
				case KEY_NUM5: {
					key = 0x80;
					break;
				}
			}
		}
		else
		{
			switch (Math.abs(keyCode))
			{
				case KEY_NUM4: {
					key = 0x1;
					break;
				}
				case KEY_NUM6: {
					key = 0x2;
					break;
				}
				case KEY_NUM2: {
					key = 0x4;
					break;
				}
				case KEY_NUM8: {
					key = 0x8;
					break;
				}
				case KEY_NUM5: {
					key = 0x10;
					break;
				}
			}
		}
		// Math.abs lets negative device codes match. Soft keys and number keys override the
		// game-action bit chosen above.
		if (GameCanvas.leftSoftKey == -1 && (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 22)) {
			key = 0x20;
		}
		else if (Math.abs(keyCode) == GameCanvas.leftSoftKey) {
			key = 0x20;
		}
		else if (GameCanvas.rightSoftKey == -1 && (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 21)) {
			key = 0x40;
		}
		else if (Math.abs(keyCode) == GameCanvas.rightSoftKey) {
			key = 0x40;
		}
		else {
			switch (Math.abs(keyCode)) {
				case KEY_NUM1: {
					key = 0x1000;
					break;
				}
				case KEY_NUM3: {
					key = 0x2000;
					break;
				}
				case KEY_NUM7: {
					key = 0x4000;
					break;
				}
				case KEY_NUM9: {
					key = 0x8000;
					break;
				}
				case KEY_NUM0: {
					key = 0x10000;
					break;
				}
				case KEY_POUND: {
					key = 0x100000;
					break;
				}
				case KEY_STAR: {
					key = 0x80000;
					break;
				}
			}
		}
		return key;
	}
}
