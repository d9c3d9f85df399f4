package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The game in MicroEmulator's headless host, one per JVM; its classes come from the emulator's class loader. */
final class Emulator {
	/**
	 * Key codes as handed to keyPressed; soft keys, fire and arrows are negative.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static Object midlet;
	/** Purchase counters with the story licence (item 1) bought once. */
	static final byte[] LICENCE_BOUGHT = { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** The main menu of a game that is running, started (again) from its start screen when it is elsewhere. */
	static void menu() {
		// The running game is reused only when it sits idle at the main menu.
		if (midlet != null && game() != null && state() == 4 && !(Boolean) get(game(), "loading")) {
			return;
		}
		restart();
	}

	/** Starts the MIDlet anew, answers 否 to the sound prompt and waits for the main menu. */
	static void restart() {
		start();
		answerSoundPrompt(RIGHT_SOFT);
		awaitState(4);
	}

	/** Restarts the game on these purchase counters in record store qzjsms: a short bought and a byte sent, per item. */
	static void restartWithCounters(byte[] counters) throws Exception {
		// The emulator must be up before its record store can be written.
		if (midlet == null) {
			menu();
		}
		// Three bytes per item for five items. In LICENCE_BOUGHT, bytes 3-4 are item 1's bought
		// short (0, 1 is 1) and byte 5 its sent count.
		fillRecord("qzjsms", counters);
		restart();
	}

	/** Moves the main menu's cursor down to an item and takes it. */
	static void choose(int item) {
		// At most 6 downs, so an item that never comes up still ends the loop.
		for (int i = 0; i < 6 && num(game(), "menuIndex") != item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** A new game from the main menu, into the first slot's stage. */
	static void newGame() {
		menu();
		choose(0);
		awaitState(21);
		press(FIRE);
		awaitState(10);
		// Play starts only after the stage's fade.
		await("the fade", () -> (Boolean) canvas("fadeDone"), 2000);
	}

	static Object actor(int index) {
		return ((Object[]) canvas("actors"))[index];
	}

	/** Walks the hero with the arrows until his feet stand within 3 pixels of x, y. */
	static void walkTo(int x, int y) {
		// 60 steps bound a walk that is blocked.
		for (int i = 0; i < 60; i++) {
			if (!stepToward(x, y)) {
				return;
			}
		}
		throw new AssertionError("the hero can't reach " + x + "," + y);
	}

	/** One walk toward x, y, long while far; false where the hero stands within 3 pixels of it. */
	static boolean stepToward(int x, int y) {
		final int dx = x - num(player(), "posX");
		final int dy = y - num(player(), "posY");
		if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
			return false;
		}
		// Horizontal first, then vertical once within 3 pixels.
		final int key = Math.abs(dx) > 3 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
		// At 4 pixels a tick, 40 pixels is 10 ticks, held (10 - 3) * 30 = 210 ms. Up to 16 pixels
		// takes a single press. The shortfall is walked on the next call.
		final int ticks = Math.max(Math.abs(dx) > 3 ? Math.abs(dx) : Math.abs(dy), 4) / 4;
		if (ticks > 4) {
			hold(key, (ticks - 3) * 30);
		}
		else {
			press(key);
		}
		return true;
	}

	/** Walks to some 30 pixels beside an enemy, faces it and waits for it to come. */
	static void approach(Object enemy) {
		final boolean left = num(enemy, "posX") < num(player(), "posX");
		// Stops 30 pixels beside the enemy and level with it within 3, leaving the enemy to close
		// in.
		for (int i = 0; i < 60 && (Math.abs(num(enemy, "posX") - num(player(), "posX")) > 40 || Math.abs(num(enemy, "posY") - num(player(), "posY")) > 3); i++) {
			stepToward(num(enemy, "posX") + (left ? 30 : -30), num(enemy, "posY"));
		}
		// Blows only land in the direction the hero faces.
		if (left != (Boolean) get(player(), "facingLeft")) {
			press(left ? LEFT : RIGHT);
		}
		// 12 and 2 are where the enemy stops closing in.
		await("the enemy to come", () -> Math.abs(num(enemy, "posX") - num(player(), "posX")) <= 12 && Math.abs(num(enemy, "posY") - num(player(), "posY")) <= 2, 3000);
	}

	/** 5: one blow, until the hero stands again. */
	static void strike() {
		press(FIRE);
		// The animation leaves state 2 once the blow ends.
		await("the blow", () -> (Integer) call(player(), "getAnimState") != 2, 1000);
	}

	static void defeat(Object enemy) {
		approach(enemy);
		for (int i = 0; i < 30 && num(enemy, "hp") > 0; i++) {
			strike();
		}
		// The enemy is flagged down on its next update after hp reaches 0.
		await("the enemy to fall", () -> (Boolean) call(enemy, "hasFlag", 4), 1000);
	}

	/** Stage 0 from a new game: both enemies down, then the exit and the reward, up to the level screen. */
	static void clearFirstStage() {
		newGame();
		defeat(actor(2));
		defeat(actor(3));
		await("the battle to end", () -> (Boolean) canvas("battleOver"), 5000);
		// The stage 0 exit.
		walkTo(296, 48);
		awaitState(22);
		press(RIGHT_SOFT);
		awaitState(21);
	}

	/** Stage 1 through the slot it opens, from the save or else by clearing stage 0 first. */
	static void toSecondStage() {
		menu();
		if ((Boolean) call(cls("unnamed.MainGameCanvas"), "hasSaveRecord")) {
			choose(1);
			awaitState(21);
		}
		if (!((boolean[]) canvas("slotUnlocked"))[1]) {
			clearFirstStage();
		}
		press(RIGHT);
		press(FIRE);
		awaitState(10);
		await("the fade", () -> (Boolean) canvas("fadeDone"), 2000);
	}

	/** Writes record 1 of a record store, as the game's own code would find it. */
	static void fillRecord(String name, byte[] data) throws Exception {
		final RecordStore store = RecordStore.openRecordStore(name, true);
		// A new store's first addRecord gets record id 1.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		}
		else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/** The emulator's screen as the game last painted it. */
	static BufferedImage screen() {
		final Object context = get(get(Common.class, "instance"), "emulatorContext");
		return (BufferedImage) call(call(call(context, "getDisplayComponent"), "getDisplayImage"), "getImage");
	}

	/** Pixels of one colour in a row of the screen, from x0 up to x1. */
	static int count(int y, int x0, int x1, int rgb) {
		final BufferedImage screen = screen();
		int n = 0;
		for (int x = x0; x < x1; x++) {
			if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
				n++;
			}
		}
		return n;
	}

	/** 是 (left soft) or 否 (right soft) once the start animation asks for music. */
	static void answerSoundPrompt(int keyCode) {
		await("the sound prompt", () -> get(game(), "startAnimation") != null && (Integer) call(get(game(), "startAnimation"), "getAnimState") == 1, 15000);
		press(keyCode);
	}

	/** Starts the MIDlet, or closes the running one and starts it anew; record stores stay. */
	static void start() {
		if (midlet == null) {
			Headless.main(new String[] { "--appclasspath", "target/classes", "j2me.MainMidlet" });
		}
		else if (game() != null) {
			set(game(), "exitRequested", true);
			await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		}
		if (midlet != null) {
			((Common) get(Common.class, "instance")).initMIDlet(true);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		await("the start screen", () -> game() != null && state() == 102, 5000);
	}

	static Object game() {
		return get(midlet.getClass(), "game");
	}

	static int state() {
		return (Integer) get(game(), "state");
	}

	static Object canvas(String field) {
		return get(cls("unnamed.MainGameCanvas"), field);
	}

	static Object player() {
		return get(cls("unnamed.Actor"), "player");
	}

	static int num(Object target, String field) {
		return ((Number) get(target, field)).intValue();
	}

	static Class<?> cls(String name) {
		try {
			// Through the MIDlet's loader, so statics are the running game's, not copies loaded by
			// the test.
			return midlet.getClass().getClassLoader().loadClass(name);
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A press that the game sees for one tick. */
	static void press(int keyCode) {
		final Object game = game();
		// Press and release are queued together, so the game sees one tick of the key.
		call(game, "keyPressed", keyCode);
		call(game, "keyReleased", keyCode);
		awaitKeys();
	}

	static void hold(int keyCode, int millis) {
		final Object game = game();
		call(game, "keyPressed", keyCode);
		sleep(millis);
		call(game, "keyReleased", keyCode);
		awaitKeys();
	}

	/** Until the game has taken the queued keys (or has ended), and a little more. */
	private static void awaitKeys() {
		// The queue is empty when head equals tail. A null game means it has ended.
		await("the keys to be taken", () -> game() == null || canvas("queueHead").equals(canvas("queueTail")), 3000);
		// Lets a tick run after the keys are taken.
		sleep(60);
	}

	static void awaitState(int state) {
		await("state " + state, () -> state() == state && !(Boolean) get(game(), "loading"), 10000);
	}

	static void await(String what, BooleanSupplier condition, long millis) {
		final long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of an object, or a static one of a class. */
	static Object get(Object target, String name) {
		try {
			// Static fields are read with a null receiver.
			return field(target, name).get(target instanceof Class ? null : target);
		}
		catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		}
		catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method by name and argument count, on an object or a class. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with this name and argument count wins; overloads of equal
				// count are not told apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof Class ? null : target, args);
					}
					catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
