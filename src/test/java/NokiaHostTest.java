/*
 * Runs the game with CommandMenuCanvas as its host and drives its soft keys. Either soft key opens
 * a list of the commands and pauses play; the list's commands then resume the game or run the
 * chosen command.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** runs with the Nokia stand-in on the classpath */
public class NokiaHostTest {

	@Test
	public void eitherSoftKeyListsTheCommandsByPriorityWhileTheGamePauses() throws Exception {
		Main game = Emulator.start();
		assertTrue(game.canvas instanceof CommandMenuCanvas);
		Display display = Display.getDisplay(game);

		Emulator.key(game, "keyPressed", -7);
		Emulator.waitFor("the options", () -> display.getCurrent() instanceof List && game.paused);
		List options = (List)display.getCurrent();
		assertEquals("Ayarlar", options.getTitle());
		String[] labels = {"Oyna", "Puan Gönder", "", "Yardim", "Cikis"};
		assertEquals(labels.length, options.size());
		for (int i = 0; i < labels.length; ++i)
			assertEquals(labels[i], options.getString(i));
		// The frame loop adds to time only while not paused, so time holding still for 300 ms
		// proves the pause.
		int time = game.time;
		Thread.sleep(300);
		assertEquals(time, game.time);

		// cancel returns to the game and runs nothing
		Emulator.choose(options, "Iptal");
		Emulator.waitFor("the title", () -> display.getCurrent() == game.canvas && !game.paused && game.time > time);
		assertEquals(0, game.screenMode);

		// select runs the chosen command: play
		Emulator.key(game, "keyPressed", -6);
		Emulator.waitFor("the options", () -> display.getCurrent() instanceof List);
		options = (List)display.getCurrent();
		// Index 0 holds the play command, which has the highest priority.
		options.setSelectedIndex(0, true);
		Emulator.choose(options, "Sec");
		Emulator.waitFor("the level start", () -> display.getCurrent() == game.canvas && game.screenMode == 3);

		// the select key is fire
		Emulator.key(game, "keyPressed", -5);
		assertTrue(game.keyState.fireKey);
		Emulator.exit(game);
	}
}
