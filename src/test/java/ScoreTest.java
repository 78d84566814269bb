/*
 * Runs the game against a score server started as a separate Java process on port 8077. send adds
 * other phones' scores over HTTP with the same CRC-32 of uid, nick and score that GameCore's
 * checksum builds. openNameForm and backToTheTitle work through the title's commands. States 13,
 * 14 and 17 mark the rank, the failure and the score page.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** the score submit and the community page, against the score server stand-in */
public class ScoreTest {

	private Process server;

	@Test
	public void submitSendsTheCleanedNickAndShowsTheRankTheServerComputed() throws Exception {
		startServer();
		send("other", "Veli", 500);
		Main game = Emulator.start();
		// The saved record holds score, nick and uid separated by NUL characters; the first MIDlet
		// writes it and exits, so the second one starts with it.
		game.writeRecord("", "300\0Ali\0uid-ali");
		Emulator.exit(game);
		Main player = Emulator.start();

		// cancel returns to the title without sending
		TextField name = openNameForm(player);
		Emulator.choose(Display.getDisplay(player).getCurrent(), "Iptal");
		// Cancel leaves state at 0, so no request was sent.
		assertEquals(0, player.state);
		Emulator.waitFor("the title", () -> Display.getDisplay(player).getCurrent() == player.canvas);

		name = openNameForm(player);
		assertEquals("Ali", name.getString());
		name.setString("Ali Veli!");
		Emulator.choose(Display.getDisplay(player).getCurrent(), "Gönder");
		Emulator.waitFor("the rank", () -> player.state == 13);
		// The rank is 2 because the earlier score of 500 beats this 300.
		assertArrayEquals(new String[] {"Dereceniz", "2"}, (String[])Emulator.field(player, "lines"));
		// The space and the '!' became underscores, both in the settings and in the rewritten
		// record, which keeps the score and the uid.
		assertEquals("Ali_Veli_", ((Hashtable)Emulator.field(player, "settings")).get("nick"));
		assertEquals("300\0Ali_Veli_\0uid-ali", player.readRecord("", null));

		backToTheTitle(player);
		Emulator.exit(player);
	}

	@Test
	public void theCommunityPageListsTheScoresInRankOrderAndScrolls() throws Exception {
		startServer();
		send("long", "AVeryLongNickThatCannotFitOnAPhoneScreenAtAll", 700);
		for (int i = 0; i < 20; ++i)
			send("uid" + i, "p" + i, i*10);
		Main game = Emulator.start();
		Emulator.choose(game.canvas, "");
		Emulator.waitFor("the scores", () -> game.state == 17);
		String[] lines = (String[])Emulator.field(game, "lines");
		assertEquals(1+21*3, lines.length);
		assertEquals("1", lines[1]);
		assertEquals("700", lines[3]);
		assertEquals("p19", lines[5]);
		assertEquals("21", lines[61]);
		assertEquals("0", lines[63]);
		// the nick too wide for the middle column is clipped once drawn
		Emulator.waitFor("the clipped nick", () -> lines[2].endsWith("..."));

		// Holding DOWN for half a second must raise scrollOffset; a shorter UP brings it back part
		// of the way.
		Emulator.press(game, Canvas.DOWN);
		Thread.sleep(500);
		Emulator.release(game, Canvas.DOWN);
		int down = (Integer)Emulator.field(game, "scrollOffset");
		assertTrue(down > 0);
		Emulator.press(game, Canvas.UP);
		Thread.sleep(200);
		Emulator.release(game, Canvas.UP);
		assertTrue((Integer)Emulator.field(game, "scrollOffset") < down);

		backToTheTitle(game);
		Emulator.exit(game);
	}

	@Test
	public void withTheServerDownBothSayItWasNotFound() throws Exception {
		// No server runs in this test, so both the submit and the score page reach state 14 with
		// the same message.
		Main game = Emulator.start();
		openNameForm(game);
		Emulator.choose(Display.getDisplay(game).getCurrent(), "Gönder");
		Emulator.waitFor("the failure", () -> game.state == 14);
		assertEquals("bulunamadi.", ((String[])Emulator.field(game, "lines"))[1]);
		backToTheTitle(game);

		Emulator.choose(game.canvas, "");
		Emulator.waitFor("the failure", () -> game.state == 14);
		assertEquals("bulunamadi.", ((String[])Emulator.field(game, "lines"))[1]);
		backToTheTitle(game);
		Emulator.exit(game);
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	private void startServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java").redirectErrorStream(true).start();
		// Reading the first output line blocks until the server is listening, so no request races
		// its start.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line.startsWith("score server listening"));
	}

	/** a score from another phone */
	private static void send(String uid, String nick, int score) throws Exception {
		CRC32 crc = new CRC32();
		crc.update((uid + nick + score).getBytes());
		// The request is made when the stream opens; the reply body is never read.
		new URL("http://localhost:8077/score?uid=" + uid + "&nick=" + nick + "&score=" + score + "&checksum=" + crc.getValue()).openStream().close();
	}

	private static TextField openNameForm(Main game) throws Exception {
		Display display = Display.getDisplay(game);
		Emulator.choose(game.canvas, "Puan Gönder");
		Emulator.waitFor("the name form", () -> display.getCurrent() instanceof Form);
		Form form = (Form)display.getCurrent();
		assertEquals("Adinizi girin:", ((javax.microedition.lcdui.StringItem)form.get(0)).getText());
		return (TextField)form.get(1);
	}

	private static void backToTheTitle(Main game) throws Exception {
		Display display = Display.getDisplay(game);
		Emulator.waitFor("the title", () -> display.getCurrent() == game.canvas);
		Emulator.choose(game.canvas, "Geri");
		assertEquals(0, game.state);
		assertTrue(Emulator.commands(game.canvas).contains(game.playCommand));
	}
}
