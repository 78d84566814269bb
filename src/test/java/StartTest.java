/*
 * Starts the game through Emulator and drives it in three tests: the title's score text and
 * command labels, a stored record carried across two starts, help opening and closing, and
 * pausing. Pausing is tested two ways, by calling the MIDlet's pause directly and by making
 * another screen current; both must stop time, stateTime and the player's position until play
 * resumes. Each test ends by exiting the game.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {

	@Test
	public void startsOnThePlainHostAndShowsTheStoredBestScore() throws Exception {
		Main first = Emulator.start();
		assertTrue(first.canvas instanceof PlainCanvas);
		assertEquals("0", Emulator.field(first, "scoreText"));
		assertEquals("[Oyna, Puan Gönder, , Yardim, Cikis]", labels(first));
		// the first start made a user id and stored it
		String uid = (String)((Hashtable)Emulator.field(first, "settings")).get("user_id");
		// A fresh record joins score, nick and user id with NUL characters, here score 0 and nick
		// Anonymous.
		assertEquals("0\0Anonymous\0" + uid, first.readRecord("", null));
		// Writing 250 and Ali under the same user id lets the second start prove the record sets
		// both the score text and the nick.
		first.writeRecord("", "250\0Ali\0" + uid);
		Emulator.exit(first);

		Main second = Emulator.start();
		Hashtable settings = (Hashtable)Emulator.field(second, "settings");
		assertEquals("250", Emulator.field(second, "scoreText"));
		assertEquals(uid, settings.get("user_id"));
		assertEquals("Ali", settings.get("nick"));
		Emulator.exit(second);
	}

	@Test
	public void helpShowsAFormWhoseBackReturnsToTheTitle() throws Exception {
		Main game = Emulator.start();
		Display display = Display.getDisplay(game);
		Emulator.choose(game.canvas, "Yardim");
		Emulator.waitFor("the help", () -> display.getCurrent() instanceof Form);
		Form help = (Form)display.getCurrent();
		assertEquals("Yardim", help.getTitle());
		assertTrue(help.size() == 1);
		Emulator.choose(help, "Geri");
		Emulator.waitFor("the title", () -> display.getCurrent() == game.canvas);
		Emulator.exit(game);
	}

	@Test
	public void pausingFreezesTheClockAndPlayUntilTheGameShowsAgain() throws Exception {
		Main game = Emulator.start();
		Emulator.press(game, Canvas.FIRE);
		Emulator.release(game, Canvas.FIRE);
		Emulator.waitFor("play", () -> game.screenMode == 1 && game.state == 1);
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		assertFrozen(game);
		midlet.startApp();
		Emulator.waitFor("the clock", () -> !game.paused);

		// another screen made current
		Display display = Display.getDisplay(game);
		display.setCurrent(new Form("other"));
		Emulator.waitFor("the pause", () -> game.paused);
		assertFrozen(game);
		display.setCurrent(game.canvas);
		// Time is sampled only after the canvas is current again, so the wait below passes only if
		// the clock moves forward after the pause.
		int time = game.time;
		Emulator.waitFor("the clock", () -> game.time > time);
		Emulator.exit(game);
	}

	/**
	 * The first sleep lets the pause take hold before the values are sampled; they must then stay
	 * unchanged over the next 300 ms.
	 */
	private static void assertFrozen(Main game) throws Exception {
		Thread.sleep(100);
		int time = game.time, stateTime = game.stateTime, position = game.board.player.position;
		Thread.sleep(300);
		assertEquals(time, game.time);
		assertEquals(stateTime, game.stateTime);
		assertEquals(position, game.board.player.position);
	}

	private static String labels(Main game) throws Exception {
		Vector commands = Emulator.commands(game.canvas);
		Vector labels = new Vector();
		for (int i = 0; i < commands.size(); ++i)
			labels.addElement(((Command)commands.elementAt(i)).getLabel());
		return labels.toString();
	}
}
