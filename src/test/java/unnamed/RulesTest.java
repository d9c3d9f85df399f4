package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules that play rests on: sprite data, packs, keys, the camera's bounds, text wrapping. */
public class RulesTest {

	private static DataInputStream openPack(String path, int entry) {
		menu();
		return (DataInputStream) call(cls("unnamed.MainGameCanvas"), "openPack", path, entry);
	}

	@Test
	public void animationDataReadsBoxesAndAdvancesFrames() throws Exception {
		final DataInputStream in = openPack("/bin.a", 0);
		// load starts after the entry's leading unsigned short.
		in.readUnsignedShort();
		final AnimationData hero = new AnimationData();
		hero.load(in);
		assertArrayEquals(new int[] { 0 }, hero.indexTable);
		assertEquals(1, hero.getAnimFrame(2, 0));
		// Flipping is not plain negation: (1, 2) gives 22 unflipped, 4 flipped.
		assertEquals(22, hero.getOffsetA(1, 2, false));
		assertEquals(-22, hero.getOffsetA(1, 0, true));
		assertEquals(4, hero.getOffsetA(1, 2, true));
		assertEquals(-16, hero.getOffsetB(0, 1, true));

		// [0] frame, [1] animation, [2] index in it, [3] ticks: walking shows frame 0, then 3, four ticks each
		final int[] walk = { 0, 1, 0, 0 };
		for (int tick = 1; tick < 4; tick++) {
			assertFalse(hero.advance(walk, true));
		}
		// The fourth tick shows frame 3; the loop is not yet done.
		assertFalse(hero.advance(walk, true));
		assertEquals(3, walk[0]);
		for (int tick = 1; tick < 4; tick++) {
			hero.advance(walk, true);
		}
		// The eighth tick wraps to frame 0 and reports the loop done.
		assertTrue(hero.advance(walk, true));
		assertEquals(0, walk[0]);
		final int[] blow = { 1, 2, 0, 0 };
		for (int tick = 1; tick < 4; tick++) {
			assertFalse(hero.advance(blow, false));
		}
		// With false, it ends after four ticks, keeping frame 1 and index 0.
		assertTrue(hero.advance(blow, false));
		assertEquals(1, blow[0]);
		assertEquals(0, blow[2]);
	}

	@Test
	public void packsFindEntriesAndLinkedOnes() throws Exception {
		DataInputStream in = openPack("/map.dat", 1);
		final byte[] stage = new byte[(Integer) call(cls("unnamed.MainGameCanvas"), "getPackSize", 1)];
		in.readFully(stage);
		assertEquals(-1, in.read());
		// Offset 7 + 3 * 22 + 2 = 75 holds 5 as two unsigned bytes.
		assertEquals(5, MainGameCanvas.readUnsigned(stage, 7 + 3 * 22 + 2, 2));

		in = openPack("/bin.a", 7);
		final byte[] blank = new byte[40];
		in.readFully(blank);
		in = openPack("/bin.a", 13);
		final byte[] linked = new byte[40];
		in.readFully(linked);
		assertArrayEquals(blank, linked);

		in = openPack("/bin.a", 31);
		in.readUnsignedShort();
		final AnimationData start = new AnimationData();
		start.load(in);
		assertArrayEquals(new int[] { 6, 7 }, start.indexTable);
	}

	@Test
	public void keysQueueAndRepeat() throws Exception {
		final java.lang.reflect.Method enqueue = GameCanvas.class.getDeclaredMethod("enqueueKey", int.class);
		enqueue.setAccessible(true);
		GameCanvas.repeatDelay = 4;
		GameCanvas.resetKeys();
		enqueue.invoke(null, 16);
		enqueue.invoke(null, 0);
		enqueue.invoke(null, 16);
		// Each update takes one queued state, so press, release, press span three ticks.
		GameCanvas.updateKeys();
		assertTrue(GameCanvas.isKeyPressed(16) && GameCanvas.isKeyDown(16) && !GameCanvas.isKeyRepeated(16));
		GameCanvas.updateKeys();
		assertTrue(GameCanvas.isKeyReleased(16) && !GameCanvas.isKeyDown(16));
		GameCanvas.updateKeys();
		// Pressed again within repeatDelay (4) ticks of release, the key repeats.
		assertTrue(GameCanvas.isKeyRepeated(16));

		GameCanvas.resetKeys();
		enqueue.invoke(null, 16);
		enqueue.invoke(null, 0);
		for (int tick = 0; tick < 5; tick++) {
			GameCanvas.updateKeys();
		}
		enqueue.invoke(null, 16);
		GameCanvas.updateKeys();
		// Five updates outlast repeatDelay, so this press is not a repeat.
		assertTrue(GameCanvas.isKeyPressed(16) && !GameCanvas.isKeyRepeated(16));
		GameCanvas.pendingKeys = 16;
		GameCanvas.updateKeys();
		// With the queue empty, pendingKeys reads as held: down, not newly pressed.
		assertTrue(GameCanvas.isKeyDown(16) && !GameCanvas.isKeyPressed(16));

		GameCanvas.resetKeys();
		for (int i = 0; i < GameCanvas.queueSize - 1; i++) {
			assertTrue((Boolean) enqueue.invoke(null, i));
		}
		// The queue takes queueSize - 1 entries; one more is refused.
		assertFalse((Boolean) enqueue.invoke(null, 1));
	}

	@Test
	public void cameraStaysInsideTheMap() {
		final PositionAnimator camera = new PositionAnimator(0, 0, 176, 208, 88, 104);
		camera.setBounds(0, 0, 320, 256);
		camera.setTargetX(400, 0, 0, true);
		camera.setTargetY(400, 0, 0, true);
		camera.step();
		// The 176 x 208 view stops at 320 - 176 = 144 and 256 - 208 = 48.
		assertEquals(144, camera.getX());
		assertEquals(48, camera.getY());
		camera.setTargetX(-50, 0, 0, true);
		camera.setTargetY(0, 0, 0, true);
		camera.step();
		assertEquals(0, camera.getX());
		assertEquals(0, camera.getY());
		camera.setTargetX(150, 4, 0, false);
		int steps = 0;
		while (!camera.step()) {
			assertTrue(camera.getX() <= 62);
			steps++;
		}
		// The view centres the target: 150 - 88 = 62, reached gradually without overshoot.
		assertEquals(62, camera.getX());
		assertTrue(steps > 1);
		camera.startShake(4, 0);
		for (int tick = 0; tick < 8; tick++) {
			camera.step();
		}
		assertEquals(0, camera.getY());
	}

	@Test
	public void textWrapsAtDelimitersAndWidth() {
		menu();
		final Font font = Font.getFont(0, 0, 8);
		final String text = "风云幻化^诸葛风与司马云共同拜在了武术大家天下的门下，踏上了冒险之旅。";
		// '^' forces a break and is dropped from the lines.
		final String[] lines = TextUtil.wrapText(text, font, 100, '^');
		assertEquals("风云幻化", lines[0]);
		assertTrue(lines.length > 2);
		final StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(font.stringWidth(lines[i]) <= 100);
			joined.append(lines[i]);
		}
		assertEquals(text.replace("^", ""), joined.toString());
		// a line holds all that fits: the next one's first character would overflow it
		for (int i = 1; i < lines.length - 1; i++) {
			assertTrue(font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > 100);
		}

		// Latin text breaks before a word that doesn't fit, not inside it
		final String[] words = TextUtil.wrapText("Example Studio Ltd. thanks you for playing", font, 100, '^');
		assertTrue(words.length > 1);
		for (int i = 1; i < words.length; i++) {
			assertEquals(' ', words[i].charAt(0));
		}
	}
}
