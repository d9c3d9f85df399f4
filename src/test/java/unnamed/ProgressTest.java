package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

/** Stage clear, the reward and the save, continuing a saved game, and the ending. */
public class ProgressTest {

	@Test
	public void clearingTheFirstStageRatesItAndSavesIt() {
		newGame();
		walkTo(296, 48);
		sleep(300);
		// Before the battle is won the exit does nothing.
		assertEquals(10, state());
		defeat(actor(2));
		defeat(actor(3));
		await("the battle to end", () -> (Boolean) canvas("battleOver"), 5000);
		walkTo(296, 48);
		awaitState(22);
		final int hp = num(player(), "hp");
		// For example, 240 of 300 hp gives 4 stars, each 21 gold pixels in row 120.
		final int stars = hp * 5 / num(player(), "maxHp");
		assertEquals(hp, get(game(), "score"));
		await("the count down", () -> num(game(), "score") == hp - 100, 3000);
		await("the rating", () -> num(game(), "score") == 0, 3000);
		await("the stars", () -> stars * 21 == count(120, 0, 176, 0xFFD700), 2000);
		awaitState(21);
		assertTrue(((boolean[]) canvas("slotUnlocked"))[1]);
		assertEquals((short) stars, ((short[]) canvas("slotGems"))[0]);
		assertTrue((Boolean) call(cls("unnamed.MainGameCanvas"), "hasSaveRecord"));
		// Once the stage is left no enemies are listed, so this is false.
		assertFalse((Boolean) call(cls("unnamed.MainGameCanvas"), "allEnemiesDead"));
	}

	@Test
	public void continueAfterARestartResumesTheSavedGame() {
		clearFirstStage();
		final short[] gems = ((short[]) canvas("slotGems")).clone();
		final Object hero = player();
		restart();
		choose(1);
		awaitState(21);
		assertArrayEquals(gems, (short[]) canvas("slotGems"));
		assertArrayEquals(new boolean[] { true, true, false, false, false, false }, (boolean[]) canvas("slotUnlocked"));
		press(RIGHT);
		press(FIRE);
		awaitState(10);
		// Slot 1 leads to stage 1.
		assertEquals((short) 1, canvas("stageId"));
		assertEquals(num(hero, "level"), num(player(), "level"));
		assertEquals(num(hero, "hp"), num(player(), "hp"));
		assertEquals(num(hero, "energy"), num(player(), "energy"));
	}

	@Test
	public void theLastExitShowsTheCreditsThenTheLogo() throws Exception {
		try {
			restartWithCounters(LICENCE_BOUGHT);
			toSecondStage();
			defeat(actor(1));
			defeat(actor(2));
			await("the battle to end", () -> (Boolean) canvas("battleOver"), 5000);
			walkTo(200, 136);
			walkTo(260, 136);
			// Pushes into the gate, then the last exit, until the credits start.
			for (int i = 0; i < 10 && !(Boolean) canvas("creditsActive"); i++) {
				press(RIGHT);
			}
			assertTrue((Boolean) canvas("creditsActive"));
			final int y = (Integer) canvas("creditScrollY");
			await("the credits to scroll up", () -> (Integer) canvas("creditScrollY") < y, 1000);
			press(RIGHT_SOFT);
			assertFalse((Boolean) canvas("creditsActive"));
			awaitState(34);
			awaitState(4);
		}
		finally {
			// Zeroed counters, so other tests start with nothing bought.
			fillRecord("qzjsms", new byte[15]);
		}
	}

	@Test
	public void saveReadsBackFieldForField() {
		newGame();
		final Class<?> canvas = cls("unnamed.MainGameCanvas");
		((short[]) canvas("slotGems"))[2] = 3;
		((String[]) canvas("slotNames"))[1] = "幽暗森林";
		call(canvas, "saveGame");
		((short[]) canvas("slotGems"))[2] = 0;
		((String[]) canvas("slotNames"))[1] = null;
		set(canvas, "stageId", (short) 5);
		call(canvas, "loadGame");
		assertEquals((short) 3, ((short[]) canvas("slotGems"))[2]);
		assertEquals("幽暗森林", ((String[]) canvas("slotNames"))[1]);
		// The saved stage id replaces the 5 set above.
		assertEquals((short) 0, canvas("stageId"));
		assertEquals(num(player(), "posX"), canvas("heroX"));
		assertEquals(num(player(), "centerY"), canvas("heroY"));
		assertEquals(num(player(), "level"), canvas("heroLevel"));
		assertEquals(num(player(), "hp"), canvas("heroHp"));
		assertEquals(num(player(), "energy"), canvas("heroEnergy"));
		assertEquals(num(player(), "maxHp"), canvas("heroMaxHp"));
		assertEquals(num(player(), "maxEnergy"), canvas("heroMaxEnergy"));
	}

	@Test
	public void allEnemiesDeadNeedsEnemiesAndAllOfThemDown() {
		restart();
		// With no enemies listed the answer is false.
		assertFalse((Boolean) call(cls("unnamed.MainGameCanvas"), "allEnemiesDead"));
		newGame();
		set(actor(2), "hp", 0);
		assertFalse((Boolean) call(cls("unnamed.MainGameCanvas"), "allEnemiesDead"));
		set(actor(3), "hp", 0);
		assertTrue((Boolean) call(cls("unnamed.MainGameCanvas"), "allEnemiesDead"));
	}
}
