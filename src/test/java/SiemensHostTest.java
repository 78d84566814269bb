import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** runs with the Siemens stand-in on the classpath */
public class SiemensHostTest {

	@Test
	public void aKnockVibratesAndShowingTurnsTheLightOn() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Main game = Emulator.start();
			assertTrue(game.canvas instanceof VibraLightCanvas);
			Emulator.waitFor("the light", () -> printed.toString().contains("Light.setLightOn"));

			// bumps vibrate 300 ms apart
			Emulator.waitFor("the first bump", () -> game.time > 300);
			game.paused = true;
			game.state = 1;
			Projector board = new Projector();
			board.start(0);
			board.player.position = board.checkpoints[0]+(240<<12);
			board.updateFrame(40, new KeyState());
			assertTrue(printed.toString().contains("Vibrator.triggerVibrator: 100 ms"));
			Emulator.exit(game);
		}
		finally {
			// Restoring the console in finally keeps later tests printing normally even when an
			// assertion above fails.
			System.setOut(out);
		}
	}
}
