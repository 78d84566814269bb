import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM as MicroEmulator starts it, with its record stores in files
 * under user.home, and works its keys through the host canvas.
 */
public class Emulator {

	static {
		// Runs once when the class loads, so no records from an earlier run leak in.
		wipeRecords();
	}

	public static Main start() throws Exception {
		// Cleared so the wait below sees the new MIDlet, not one left from a previous start.
		Main.instance = null;
		// File record stores outlive an exit and a restart in the same run.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Main"});
		// frameCount > 1 on the title means loading has ended and the loop is running.
		waitFor("the title", () -> Main.instance != null && Main.instance.screenMode == 0 && Main.instance.frameCount > 1);
		return Main.instance;
	}

	/** ends the MIDlet with its exit command */
	public static void exit(Main game) throws Exception {
		game.commandAction(game.exitCommand, game.canvas);
		// Gives the loop time to see running go false.
		Thread.sleep(200);
	}

	public static void wipeRecords() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	public static void press(Main game, int gameAction) throws Exception {
		// Goes through the canvas's own keyPressed, as the device would call it.
		key(game, "keyPressed", game.canvas.getKeyCode(gameAction));
	}

	public static void release(Main game, int gameAction) throws Exception {
		key(game, "keyReleased", game.canvas.getKeyCode(gameAction));
	}

	public static void key(Main game, String event, int keyCode) throws Exception {
		game.canvas.getClass().getMethod(event, int.class).invoke(game.canvas, keyCode);
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** a field of Main that the test reads or sets up */
	public static Object field(Object object, String name) throws Exception {
		// Only fields declared in Main itself are found.
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** the commands the phone shows on the screen */
	public static Vector commands(Displayable screen) throws Exception {
		return (Vector)call(screen, "getCommands");
	}

	/** picks the command with this label, as the player does */
	public static void choose(Displayable screen, String label) throws Exception {
		Vector commands = commands(screen);
		for (int i = 0; i < commands.size(); ++i) {
			Command command = (Command)commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				((CommandListener)call(screen, "getCommandListener")).commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	private static Object call(Displayable screen, String name) throws Exception {
		// Reached by reflection and made accessible.
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(screen);
	}
}
