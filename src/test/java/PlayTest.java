/*
 * Plays real frames through the emulator, sending only fire key events. startPlaying goes from the
 * title through level start to play. The tests then either finish a level by jumping or set pool
 * to 1 so the level is lost, and follow the screen modes that nextScreen and loseLife pick.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	@Test
	public void finishingALevelShowsTheNextOne() throws Exception {
		Main game = startPlaying();
		jumpUntil(game, () -> game.screenMode != 1);
		// level complete, with points for the fences cleared
		assertEquals(4, game.screenMode);
		assertTrue(game.gameScore > 0);
		// From level complete, nextScreen raises currentLevel to 1 and clears retrying; lives stay
		// at 3.
		Emulator.waitFor("the next level", () -> game.screenMode == 3);
		assertEquals(1, game.currentLevel);
		assertFalse(game.retrying);
		assertEquals(3, game.lives);
		Emulator.exit(game);
	}

	@Test
	public void runningOutOfTimeRetriesTheLevelThenEndsTheGame() throws Exception {
		Main game = startPlaying();
		game.pool = 1;
		Emulator.waitFor("the retry", () -> game.screenMode == 3);
		assertTrue(game.retrying);
		assertEquals(2, game.lives);
		assertEquals(0, game.currentLevel);

		// With one life left, the next loseLife takes lives to 0 and shows game over instead of a
		// retry.
		game.lives = 1;
		Emulator.waitFor("play", () -> game.screenMode == 1 && game.state == 1);
		game.pool = 1;
		Emulator.waitFor("the game over", () -> game.screenMode == 2);
		Emulator.waitFor("the title", () -> game.screenMode == 0);
		Emulator.exit(game);
	}

	@Test
	public void aNewBestScoreIsKeptAcrossARestart() throws Exception {
		Main game = startPlaying();
		jumpUntil(game, () -> game.gameScore > 0);
		game.lives = 1;
		game.pool = 1;
		// Waits for at least one frame on the game-over screen before newHighScore is read.
		Emulator.waitFor("the game over", () -> game.screenMode == 2 && game.frameCount > 0);
		assertTrue(game.newHighScore);
		String best = String.valueOf(game.gameScore);
		Emulator.waitFor("the title", () -> game.screenMode == 0);
		Emulator.exit(game);

		// Emulator wipes the records only once, when its class loads, so this second start reads
		// the score saved by the first.
		assertEquals(best, Emulator.field(Emulator.start(), "scoreText"));
		Emulator.exit(Main.instance);
	}

	/** fire on the title starts the first level; returns once it plays */
	private static Main startPlaying() throws Exception {
		Main game = Emulator.start();
		Emulator.press(game, Canvas.FIRE);
		Emulator.release(game, Canvas.FIRE);
		Emulator.waitFor("the level start", () -> game.screenMode == 3);
		assertEquals(3, game.lives);
		Emulator.waitFor("play", () -> game.screenMode == 1 && game.state == 1);
		return game;
	}

	/** holds fire on the ground and lets go in the air, so the rider jumps on each landing */
	private static void jumpUntil(Main game, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			boolean ground = game.board.player.height <= 0;
			// A key event goes out only when the state changes, so each landing sends one press
			// and each takeoff one release.
			if (ground != game.keyState.fireKey) {
				if (ground)
					Emulator.press(game, Canvas.FIRE);
				else
					Emulator.release(game, Canvas.FIRE);
			}
			Thread.sleep(5);
		}
	}
}
