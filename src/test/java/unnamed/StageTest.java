package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** The level screen and play in the first stage. */
public class StageTest {

	@Test
	public void levelScreenOpensOnlyTheFirstSlot() {
		menu();
		choose(0);
		awaitState(21);
		assertArrayEquals(new boolean[] { true, false, false, false, false, false }, (boolean[]) canvas("slotUnlocked"));
		press(RIGHT);
		assertEquals((byte) 1, get(game(), "slotCursor"));
		// FIRE on the locked slot neither loads nor leaves the level screen.
		press(FIRE);
		sleep(300);
		assertEquals(21, state());
		assertFalse((Boolean) get(game(), "loading"));
		press(LEFT);
		assertEquals((byte) 0, get(game(), "slotCursor"));
		press(RIGHT_SOFT);
		awaitState(4);
	}

	@Test
	public void enteringTheSlotLoadsAndDrawsTheStage() {
		menu();
		choose(0);
		awaitState(21);
		press(FIRE);
		await("the loading bar", () -> (Boolean) get(game(), "loading") && (Boolean) get(game(), "asyncLoad"), 2000);
		awaitState(10);
		sleep(200);
		final Object[] drawList = (Object[]) canvas("drawList");
		final int drawCount = (Integer) canvas("drawCount");
		assertEquals(4, drawCount);
		// The draw list is kept in ascending centerY order.
		for (int i = 1; i < drawCount; i++) {
			assertTrue(num(drawList[i - 1], "centerY") <= num(drawList[i], "centerY"));
		}
		// The red hp bar is hp * 69 / maxHp pixels: 50 of 100 hp gives 34.
		await("the hp bar", () -> num(player(), "hp") * 69 / num(player(), "maxHp") == count(198, 0, 176, 0xE02020), 2000);
		await("the map", () -> (screen().getRGB(100, 60) & 0xFFFFFF) == 0x3A7D2A, 2000);
		assertEquals(0, count(204, 0, 176, 0x00FFFF) + count(204, 0, 176, 0x00C0FF));
		defeat(actor(2));
		// Energy 160 gives 60 * 38 / 100 - 1 = 21 pixels in the first bar and 6 in the second.
		await("the energy bars", () -> num(player(), "energy") % 100 * 38 / 100 - 1 == count(204, 0, 38, 0x00FFFF) && 6 * (num(player(), "energy") / 100) == count(204, 38, 176, 0x00C0FF), 2000);
	}

	@Test
	public void heroWalksUntilWallsAndTheEdgeAndTheCameraFollows() {
		newGame();
		// Holding stops at x 8 and y 48; digit keys step 4 pixels.
		hold(LEFT, 800);
		assertEquals(8, num(player(), "posX"));
		hold(UP, 800);
		assertEquals(48, num(player(), "posY"));
		press('2');
		assertEquals(48, num(player(), "posY"));
		press('8');
		assertEquals(52, num(player(), "posY"));
		press('6');
		assertEquals(12, num(player(), "posX"));
		press('4');
		assertEquals(8, num(player(), "posX"));
		final Object camera = canvas("camera");
		assertEquals(0, call(camera, "getX"));
		hold(RIGHT, 1200);
		assertTrue(num(player(), "posX") > 120);
		sleep(300);
		// Once the hero is past 120, the camera x trails him by 88.
		assertEquals(num(player(), "posX") - 88, call(camera, "getX"));
	}

	@Test
	public void hitsHurtEnemiesAndEnemiesHitBackWithPauses() {
		newGame();
		final Object enemy = actor(2);
		approach(enemy);
		strike();
		assertEquals(50, num(enemy, "hp"));
		assertEquals(10, num(player(), "energy"));
		defeat(enemy);
		assertEquals(0, num(enemy, "hp"));

		final Object other = actor(3);
		walkTo(num(other, "posX") - 40, num(other, "posY"));
		long last = 0;
		int hp = num(player(), "hp");
		for (int hits = 0; hits < 3; ) {
			sleep(10);
			if (num(player(), "hp") < hp) {
				// Each hit takes 10 hp, more than 700 ms apart.
				assertEquals(hp - 10, num(player(), "hp"));
				assertTrue(last == 0 || System.currentTimeMillis() - last > 700);
				last = System.currentTimeMillis();
				hp = num(player(), "hp");
				hits++;
			}
		}
		await("the hp bar to shrink", () -> num(player(), "hp") * 69 / num(player(), "maxHp") == count(198, 0, 176, 0xE02020), 2000);
	}

	@Test
	public void skillsCostEnergyAndHurtEnemiesOnScreen() {
		newGame();
		final Object enemy = actor(2);
		final Object away = actor(3);
		press('0');
		assertEquals(0, num(player(), "energy"));
		approach(enemy);
		strike();
		strike();
		assertEquals(20, num(player(), "energy"));
		// At 20 energy skill '9' is refused: energy and hp are unchanged.
		press('9');
		assertEquals(20, num(player(), "energy"));
		assertEquals(40, num(enemy, "hp"));
		strike();
		press('9');
		// At 30 it costs 25 and spares the enemy away, still at 60.
		assertEquals(5, num(player(), "energy"));
		assertEquals(5, num(enemy, "hp"));
		assertEquals(60, num(away, "hp"));
		defeat(enemy);
		walkTo(num(enemy, "posX"), num(enemy, "posY"));
		assertEquals(115, num(player(), "energy"));
		walkTo(200, 150);
		press('7');
		// Skill '7' costs 50 and reaches the distant enemy, 60 to 10.
		assertEquals(65, num(player(), "energy"));
		assertEquals(10, num(away, "hp"));
		press('0');
		assertEquals(65, num(player(), "energy"));
	}

	@Test
	public void fallenEnemiesDropEnergyStones() {
		newGame();
		final int actors = (Integer) canvas("actorTotal");
		defeat(actor(2));
		sleep(100);
		// A fallen enemy leaves one stone actor, kind 7, worth 100 energy when walked over.
		assertEquals(actors + 1, canvas("actorTotal"));
		final Object stone = actor(actors);
		assertEquals(7, get(stone, "kind"));
		assertEquals(60, num(player(), "energy"));
		walkTo(num(stone, "posX"), num(stone, "posY"));
		assertEquals(160, num(player(), "energy"));
		assertEquals(actors, canvas("actorTotal"));
		defeat(actor(3));
		walkTo(num(actor(3), "posX"), num(actor(3), "posY"));
		assertEquals(300, num(player(), "energy"));
	}

	@Test
	public void theNpcTalksAndPlayGoesOn() {
		newGame();
		final Object npc = actor(1);
		walkTo(num(npc, "posX"), num(npc, "posY") - 8);
		press(FIRE);
		assertTrue((Boolean) canvas("dialogVisible"));
		// Dialogs show two lines per page, so pages round up.
		final int pages = ((Integer) canvas("dialogLineCount") + 1) / 2;
		assertTrue(pages > 1);
		for (int page = 1; page < pages; page++) {
			press(FIRE);
			assertEquals(page, canvas("dialogLineIndex"));
		}
		press(FIRE);
		sleep(100);
		assertFalse((Boolean) canvas("dialogVisible"));
		final int x = num(player(), "posX");
		press(RIGHT);
		assertEquals(x + 4, num(player(), "posX"));
	}

	@Test
	public void theBossBarShowsHisHp() {
		toSecondStage();
		final Object boss = actor(2);
		assertTrue((Boolean) get(boss, "isBoss"));
		// Full boss hp fills 100 pixels; the bar shows hp * 100 / maxHp.
		await("the full boss bar", () -> count(35, 53, 153, 0xC00000) == 100, 2000);
		approach(boss);
		strike();
		assertTrue(num(boss, "hp") < num(boss, "maxHp"));
		await("the boss bar to shrink", () -> num(boss, "hp") * 100 / num(boss, "maxHp") == count(35, 53, 153, 0xC00000), 2000);
	}
}
