package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The start screen and the main menu's items. */
public class MenuTest {

	@Test
	public void startAsksForMusicThenShowsTheMenu() {
		start();
		answerSoundPrompt(RIGHT_SOFT);
		awaitState(4);
		assertFalse((Boolean) canvas("soundEnabled"));

		start();
		answerSoundPrompt(LEFT_SOFT);
		await("sound on", () -> (Boolean) canvas("soundEnabled"), 2000);
		assertEquals(1, canvas("currentMusic"));
		awaitState(4);

		// the menu's tune takes over from the prompt's, and plays again when the hidden game is shown
		assertEquals(0, canvas("currentMusic"));
		// MMAPI state 300 is PREFETCHED (the prompt's tune stopped) and 400 is STARTED.
		assertEquals(300, call(((Object[]) canvas("musicPlayers"))[1], "getState"));
		MIDletBridge.getMIDletAccess((MIDlet) midlet).pauseApp();
		call(game(), "showNotify");
		assertEquals(0, canvas("currentMusic"));
		assertEquals(400, call(((Object[]) canvas("musicPlayers"))[0], "getState"));
	}

	@Test
	public void menuCyclesAroundAndContinueNeedsASave() throws Exception {
		menu();
		try {
			// deleteRecordStore throws when there is no save, and call wraps that as an
			// AssertionError.
			call(cls("javax.microedition.rms.RecordStore"), "deleteRecordStore", "zgccl");
		}
		catch (AssertionError noSave) {
			// nothing saved yet
		}
		while (num(game(), "menuIndex") != 0) {
			press(UP);
		}
		// Up from the first item wraps to the last, 5.
		press(UP);
		assertEquals(5, get(game(), "menuIndex"));
		press(DOWN);
		assertEquals(0, get(game(), "menuIndex"));
		choose(1);
		sleep(300);
		// Without a save, Continue stays on the menu.
		assertEquals(4, state());
		assertFalse((Boolean) get(game(), "loading"));
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		assertEquals(5, get(game(), "menuIndex"));
		press(DOWN);
		assertEquals(0, get(game(), "menuIndex"));
	}

	@Test
	public void helpHasTwoScrollingPages() {
		menu();
		choose(2);
		awaitState(6);
		assertEquals((byte) 0, get(game(), "helpIndex"));
		press(RIGHT);
		assertEquals((byte) 1, get(game(), "helpIndex"));
		press(RIGHT);
		assertEquals((byte) 0, get(game(), "helpIndex"));
		press(LEFT);
		assertEquals((byte) 1, get(game(), "helpIndex"));
		scrollsThenGoesBack();
	}

	@Test
	public void aboutScrollsAndGoesBack() {
		menu();
		choose(3);
		awaitState(5);
		scrollsThenGoesBack();
	}

	/** Down and up move the text; right soft goes back to the menu. */
	private static void scrollsThenGoesBack() {
		press(DOWN);
		assertTrue(num(game(), "scrollOffset") > 0);
		press(UP);
		assertEquals(0, num(game(), "scrollOffset"));
		press(RIGHT_SOFT);
		awaitState(4);
	}

	@Test
	public void moreGamesHandsTheUrlToTheDevice() {
		final List<String> messages = new ArrayList<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		menu();
		choose(4);
		// The device's request shows up as an emulator message holding the URL.
		await("the device to get the URL", () -> messages.toString().contains("http://wap.games.example/"), 2000);
	}

	@Test
	public void exitAsksFirst() {
		menu();
		choose(5);
		await("确认退出", () -> state() == 100, 2000);
		press(RIGHT_SOFT);
		await("the menu", () -> state() == 4, 2000);
		// The cursor is still on Exit after going back.
		press(FIRE);
		await("确认退出", () -> state() == 100, 2000);
		final Object running = midlet;
		press(LEFT_SOFT);
		await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != running, 5000);
		assertEquals(null, game());
	}
}
