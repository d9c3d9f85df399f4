package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The game in MicroEmulator's headless host, one per JVM; its classes come from the emulator's class loader. */
final class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static Object midlet;

	/** The main menu of a game that is running, started (again) from its start screen when it is elsewhere. */
	static void menu() {
		if (midlet != null && game() != null && state() == 4 && !(Boolean) get(game(), "loading")) {
			return;
		}
		start();
		answerSoundPrompt(RIGHT_SOFT);
		awaitState(4);
	}

	/** Moves the main menu's cursor down to an item and takes it. */
	static void choose(int item) {
		for (int i = 0; i < 6 && num(game(), "menuIndex") != item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** 是 (left soft) or 否 (right soft) once the start animation asks for music. */
	static void answerSoundPrompt(int keyCode) {
		await("the sound prompt", () -> get(game(), "dialog") != null && (Integer) call(get(game(), "dialog"), "getAnimState") == 1, 15000);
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
			return midlet.getClass().getClassLoader().loadClass(name);
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void press(int keyCode) {
		hold(keyCode, 90);
	}

	static void hold(int keyCode, int millis) {
		final Object game = game();
		call(game, "keyPressed", keyCode);
		sleep(millis);
		call(game, "keyReleased", keyCode);
		sleep(90);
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
