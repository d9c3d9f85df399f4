/*
 * Shows scrollable text lines from SmsPurchase and runs a small state machine over the game's
 * billing object. In state 0, input starts sending (state 2) or cancels (state 1). Update calls
 * sendSms after 20 updates and moves to success (3) or failure (4). Render draws the text, then a
 * status panel chosen by state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BroadcastScreen extends GameScreen {

	private void scrollUp() {
		// scrollOffset never goes positive, so scrolling up stops once the first line is back at
		// its starting position.
		this.scrollOffset += MainGameCanvas.lineHeight;
		if (this.scrollOffset > 0) {
			this.scrollOffset = 0;
		}
	}
	private void scrollDown() {
		// The step is undone when the text bottom plus two line heights would sit above 208; e.g.
		// lineHeight 16 and 10 lines give -16+160+32=176<208, so the offset stays 0.
		this.scrollOffset -= MainGameCanvas.lineHeight;
		final int textHeight = this.lineCount * MainGameCanvas.lineHeight;
		if (this.scrollOffset + textHeight + MainGameCanvas.lineHeight * 2 < 208) {
			this.scrollOffset += MainGameCanvas.lineHeight;
		}
	}
	private static void drawLabel(final Graphics g, final String label, final int color) {
		final int panelWidth = MainGameCanvas.textFont.stringWidth(label) + 4;
		final int panelHeight = MainGameCanvas.lineHeight + 4;
		// Subtraction binds tighter than the shift, so this centers the panel; a label 40 wide
		// gives panelWidth 44 and left (176-44)>>1=66.
		final int panelLeft = 176 - panelWidth >> 1;
		final int panelTop = 208 - panelHeight >> 1;
		MainGameCanvas.drawPanel(g, panelLeft, panelTop, panelWidth, panelHeight);
		g.setColor(color);
		g.drawString(label, panelLeft + 2, panelTop + 2, 0);
	}
	
	@Override
	public void update() {
		switch (this.state) {
			case 1: {
				MainGameCanvas.getGame().billing.handleResult(false);
				break;
			}
			case 2: {
				// handleInput sets timer to 0 when entering state 2, so the send happens on the
				// 20th update.
				if (++this.timer == 20) {
					if (MainGameCanvas.getGame().billing.sendSms()) {
						this.state = 3;
					}
					else {
						this.state = 4;
					}
					this.timer = 0;
					return;
				}
				break;
			}
			case 3: {
				if (++this.timer > 30) {
					// When billing.dirty is set, success is reported; otherwise the prompt is
					// rebuilt and the screen returns to state 0 for another send.
					if (MainGameCanvas.getGame().billing.dirty) {
						MainGameCanvas.getGame().billing.handleResult(true);
					}
					else {
						MainGameCanvas.getGame().billing.buildPrompt();
						this.state = 0;
					}
					this.timer = 0;
					return;
				}
				break;
			}
		}
	}

	@Override
	public void handleInput() {
		switch (this.state) {
			case 0: {
				if (GameCanvas.isKeyPressed(32)) {
					this.state = 2;
					this.timer = 0;
					GameCanvas.resetKeys();
				}
				else if (GameCanvas.isKeyPressed(64)) {
					this.state = 1;
					GameCanvas.resetKeys();
				}
				else if (GameCanvas.isKeyDown(260)) {
					this.scrollUp();
				}
				else if (GameCanvas.isKeyDown(2056)) {
					this.scrollDown();
				}
				break;
			}
			case 5: {
				break;
			}
			case 4: {
				if (GameCanvas.isKeyPressed(64)) {
					MainGameCanvas.getGame().billing.handleResult(false);
				}
				break;
			}
		}
	}

	@Override
	public void onEnter() {
		this.state = 0;
		this.timer = 0;
		this.scrollOffset = 0;
		this.lineCount = (short)SmsPurchase.getTextCount();
		
	}

	@Override
	public void render(Graphics g) {
		g.setColor(3355494);
		g.fillRect(0, 0, 240, 320);
		final String[] descLines = SmsPurchase.getDescLines();
		final String[] promptLines = SmsPurchase.getPromptLines();
		// The bottom line-height strip is clipped out so scrolled text cannot overlap the labels
		// drawn along the bottom edge after the clip is widened.
		g.setClip(0, 0, 176, 208 - MainGameCanvas.lineHeight);
		// Centers the whole text block vertically; a block taller than 208 is clamped to start at
		// 0 and is reached by scrolling.
		int startY = 208 - (descLines.length + promptLines.length) * MainGameCanvas.lineHeight >> 1;
		if (startY < 0) {
			startY = 0;
		}
		g.setColor(16763904);
		int row = 0;
		while (row < descLines.length) {
			g.drawString(descLines[row], 3, startY + MainGameCanvas.lineHeight * row + this.scrollOffset, 20);
			++row;
		}
		final int promptY = startY + MainGameCanvas.lineHeight * descLines.length;
		g.setColor(16777215);
		row = 0;
		while (row < promptLines.length) {
			g.drawString(promptLines[row], 3, promptY + MainGameCanvas.lineHeight * row + this.scrollOffset, 20);
			++row;
		}
		g.setClip(0, 0, 176, 208);
		switch (this.state) {
			case 0: {
				g.setColor(16763904);
				// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, pinning the two labels to
				// the bottom corners.
				g.drawString("\u70b9\u64ad", 2, 206, 36);
				g.drawString("\u53d6\u6d88", 174, 206, 40);
				break;
			}
			case 5: {
				break;
			}
			case 2: {
				String status = "\u6b63\u5728\u53d1\u9001";
				if (MainGameCanvas.getGame().billing.paid) {
					status = "\u6b63\u5728\u70b9\u64ad";
				}
				else {
					final byte perUnit = MainGameCanvas.getGame().billing.messagesPerUnit;
					final int sent = MainGameCanvas.getGame().billing.getSentCount();
					// Multi-message purchases show progress; e.g. perUnit 3 with 1 already sent
					// shows (2/3).
					if (perUnit > 1) {
						status = new StringBuffer().append("\u6b63\u5728\u53d1\u9001(").append(sent + 1).append("/").append(perUnit).append(")\u6761").toString();
					}
				}
				drawLabel(g, status, 16777215);
				break;
			}
			case 3: {
				drawLabel(g, "\u70b9\u64ad\u6210\u529f", 16777215);
				break;
			}
			case 1: {
				break;
			}
			case 4: {
				drawLabel(g, "\u53d1\u9001\u5931\u8d25", 16777215);
				g.setColor(16763904);
				g.drawString("\u8fd4\u56de", 174, 206, 40);
				break;
			}
		}
	
	}
	
	/**
	 * State code shared by update, handleInput and render; state 5 triggers no action in any of
	 * them.
	 */
	private byte state;
	private int timer;
	private short scrollOffset;
	private short lineCount;
}
