package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The SMS purchase screen and what it guards, the pause menu and pausing. */
public class PurchaseTest {

	private static byte screen() {
		// The purchase screen's own state: 2 is sending, 4 is failed.
		return (Byte) get(get(game(), "stateController"), "state");
	}

	private static String text(String lines) {
		return String.join("", (String[]) call(cls("unnamed.SmsPurchase"), lines));
	}

	/** Hits from the first enemy bring a weakened hero down. */
	private static void fall() {
		newGame();
		set(player(), "hp", 10);
		final Object enemy = actor(2);
		// At hp 10, one enemy hit (10) brings the hero down.
		for (int i = 0; i < 60 && !(Boolean) call(player(), "hasFlag", 4); i++) {
			stepToward(num(enemy, "posX") - 20, num(enemy, "posY"));
		}
		await("the hero to fall", () -> (Boolean) call(player(), "hasFlag", 4), 3000);
	}

	@Test
	public void purchaseScreenSendsAndFailsUnpaid() throws Exception {
		fall();
		// Read before the attempt to show a failed send leaves them unchanged.
		final byte[] counters = RecordStore.openRecordStore("qzjsms", false).getRecord(1);
		awaitState(-111);
		assertTrue(text("getDescLines").startsWith("现在还不能倒下"));
		assertTrue(text("getPromptLines").contains("仅发送1条短信"));
		press(LEFT_SOFT);
		assertEquals(2, screen());
		// A send fails in the emulator.
		await("发送失败", () -> screen() == 4, 3000);
		press(RIGHT_SOFT);
		awaitState(4);
		final Object billing = get(game(), "billing");
		assertFalse((Boolean) call(billing, "isThresholdReached", 4, 1));
		assertEquals(0, call(billing, "getSentCount"));
		assertArrayEquals(counters, RecordStore.openRecordStore("qzjsms", false).getRecord(1));

		fall();
		awaitState(-111);
		press(RIGHT_SOFT);
		awaitState(4);
	}

	@Test
	public void storyGateAsksForTheLicenceAndOpensOnlyWithIt() throws Exception {
		toSecondStage();
		walkTo(200, 136);
		// Presses into the gate until it brings up the purchase screen.
		for (int i = 0; i < 10 && state() == 10; i++) {
			press(RIGHT);
		}
		awaitState(-111);
		assertTrue(text("getDescLines").startsWith("米莉娅被劫走"));
		assertTrue(text("getPromptLines").contains("仅发送2条短信"));
		press(RIGHT_SOFT);
		awaitState(4);

		try {
			restartWithCounters(LICENCE_BOUGHT);
			toSecondStage();
			final Object gate = actor(3);
			walkTo(200, 136);
			walkTo(250, 136);
			assertEquals(10, state());
			// The opened gate is no longer drawn.
			assertTrue((Boolean) call(gate, "hasFlag", 16));
		}
		finally {
			fillRecord("qzjsms", new byte[15]);
		}
	}

	@Test
	public void fallenHeroIsOfferedARevive() {
		fall();
		final long fell = System.currentTimeMillis();
		awaitState(-111);
		assertTrue(System.currentTimeMillis() - fell > 1500);
		// Answers as if paid.
		call(get(game(), "billing"), "handleResult", true);
		awaitState(10);
		assertFalse((Boolean) call(player(), "hasFlag", 4));
		assertEquals(num(player(), "maxHp"), num(player(), "hp"));
		assertEquals(num(player(), "maxEnergy"), num(player(), "energy"));
		final int x = num(player(), "posX");
		hold(LEFT, 200);
		assertTrue(num(player(), "posX") < x);
	}

	@Test
	public void pauseMenuChoosesItsItems() {
		newGame();
		press(LEFT_SOFT);
		awaitState(20);
		press(DOWN);
		press(UP);
		press(FIRE);
		awaitState(10);

		press(LEFT_SOFT);
		awaitState(20);
		press(DOWN);
		press(LEFT_SOFT);
		await("是否返回主菜单", () -> state() == 37, 2000);
		press(RIGHT_SOFT);
		awaitState(20);
		press(DOWN);
		press(FIRE);
		awaitState(6);
		press(RIGHT_SOFT);
		awaitState(20);
		press(DOWN);
		press(FIRE);
		await("确认退出", () -> state() == 100, 2000);
		press(RIGHT_SOFT);
		await("the pause menu", () -> state() == 20, 2000);
		press(RIGHT_SOFT);
		awaitState(10);

		press(LEFT_SOFT);
		awaitState(20);
		press(DOWN);
		press(FIRE);
		await("是否返回主菜单", () -> state() == 37, 2000);
		press(LEFT_SOFT);
		awaitState(4);
	}

	@Test
	public void pausingTheMidletWaitsForTheRightSoftKey() {
		newGame();
		MIDletBridge.getMIDletAccess((MIDlet) midlet).pauseApp();
		assertTrue((Boolean) get(game(), "paused"));
		final int x = num(player(), "posX");
		hold(RIGHT, 200);
		assertEquals(x, num(player(), "posX"));
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(game(), "paused"));
		hold(RIGHT, 200);
		assertTrue(num(player(), "posX") > x);
	}

	@Test
	public void purchaseCountersComeBackAfterARestart() throws Exception {
		try {
			// Byte 5 = 1: one message sent for item 1 and none bought, which takes 2 messages.
			restartWithCounters(new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
			Object billing = get(game(), "billing");
			assertFalse((Boolean) call(billing, "isThresholdReached", 1, 1));
			call(billing, "select", 1, false);
			assertEquals(1, call(billing, "getSentCount"));
			assertEquals((byte) 2, get(billing, "messagesPerUnit"));
			assertTrue(text("getPromptLines").contains("您已发送1条，短信还需发送1条"));

			restartWithCounters(LICENCE_BOUGHT);
			billing = get(game(), "billing");
			assertTrue((Boolean) call(billing, "isThresholdReached", 1, 1));
			// Bought once: a threshold of 1 is met, 2 is not.
			assertFalse((Boolean) call(billing, "isThresholdReached", 1, 2));
		}
		finally {
			fillRecord("qzjsms", new byte[15]);
		}
	}

	@Test
	public void dispatchActsOnPaidAndUnpaidItems() {
		newGame();
		final Object billing = get(game(), "billing");
		set(player(), "hp", 50);
		buy(3, false);
		// Unpaid leaves hp alone; paid fills hp and energy to 300.
		assertEquals(50, num(player(), "hp"));
		buy(3, true);
		assertEquals(300, num(player(), "hp"));
		assertEquals(300, num(player(), "energy"));
		buy(2, true);
		assertEquals(0, num(player(), "boostLevel"));
		buy(1, true);
		call(player(), "setFlag", 4, true);
		buy(4, true);
		assertFalse((Boolean) call(player(), "hasFlag", 4));
		call(billing, "select", 1, false);
		awaitState(-111);
		call(billing, "handleResult", false);
		awaitState(4);

		newGame();
		set(player(), "hp", 50);
		call(billing, "select", 4, false);
		awaitState(-111);
		call(get(game(), "billing"), "handleResult", false);
		awaitState(4);
		// The failed revive returns to the menu; a new game starts at full hp.
		assertEquals(300, num(player(), "hp"));
	}

	/** A purchase of an item in play, answered paid or not; the game goes back to play. */
	private static void buy(int item, boolean paid) {
		final Object billing = get(game(), "billing");
		call(billing, "select", item, false);
		awaitState(-111);
		call(billing, "handleResult", paid);
		awaitState(10);
	}
}
