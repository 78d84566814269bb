/*
 * Drives Projector and CarPhysics directly with fixed frame times while the game's own loop is
 * paused, so only the tests change combo, pool and gameScore on the shared game. Distances are
 * whole units shifted left by 12; 240<<12 is the gap from a checkpoint to the fence the tests use.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** the track, hit, scoring, physics and trigonometry rules that play rests on */
public class RulesTest {

	private static Main game;

	@BeforeClass
	public static void startPaused() throws Exception {
		game = Emulator.start();
		game.paused = true;
		game.state = 1;
	}

	@Test
	public void everyTrackHasAStartCheckpointsAndAFinishThatEndsIt() {
		Projector board = new Projector();
		for (int level = 0; level < 10; ++level) {
			board.start(level);
			assertTrue("level " + level, board.checkpointCount >= 3 && board.checkpointCount < 10);
			for (int i = 1; i < board.checkpointCount; ++i)
				assertTrue(board.checkpoints[i] > board.checkpoints[i-1]);
			assertFalse(board.passedFirstCheckpoint());
			CarPhysics rider = board.player;
			// The front sits rearOffset+length past position, so this puts the front one raw step
			// past the last checkpoint.
			rider.position = board.checkpoints[board.checkpointCount-1]-rider.rearOffset-rider.length+1;
			assertTrue(board.passedFirstCheckpoint() && board.passedLastCheckpoint());
		}
	}

	@Test
	public void aCheckpointAddsTimeAndRaisesTheComboOnlyAfterAStretchWithNoKnock() {
		Projector board = new Projector();
		board.start(0);
		game.combo = 1;
		game.pool = 1000;
		// The front starts 4096, one whole unit, short of checkpoint 1 and crosses it in the 40 ms
		// frame. The combo goes from 1 to 2, and pool grows in steps of 500.
		moveFrontTo(board, board.checkpoints[1]-4096);
		board.updateFrame(40, new KeyState());
		assertEquals(2, game.combo);
		assertTrue(game.pool > 1000 && (game.pool-1000) % 500 == 0);

		// knock the bar of the next fence, then reach the next checkpoint
		int fence = board.checkpoints[1]+(240<<12);
		board.player.position = fence;
		board.updateFrame(40, new KeyState());
		// The knock resets the combo, and the stretch in which it happened earns no raise at the
		// next checkpoint.
		assertEquals(1, game.combo);
		moveFrontTo(board, board.checkpoints[2]-4096);
		board.updateFrame(40, new KeyState());
		assertEquals(1, game.combo);
	}

	@Test
	public void theTenthCheckpointOfATrackIsItsFinishAndAddsNoTime() {
		Projector board = new Projector();
		board.start(0);
		board.checkpointCount = 10;
		for (int i = 1; i < 10; ++i)
			board.checkpoints[i] = board.checkpoints[i-1]+(240<<12);
		for (int i = 1; i < 10; ++i) {
			int pool = game.pool;
			moveFrontTo(board, board.checkpoints[i]);
			board.updateFrame(40, new KeyState());
			// pool grows at checkpoints 1 to 8 but not at 9, the tenth and last one.
			assertEquals(i < 9, game.pool > pool);
		}
		assertTrue(board.passedLastCheckpoint());
	}

	@Test
	public void aKnockedBarBreaksTheComboAndSlowsTheRiderAndScoresNothing() {
		Projector board = new Projector();
		board.start(0);
		game.combo = 3;
		game.comboAnim = 1000;
		int score = game.gameScore;
		board.player.position = board.checkpoints[0]+(240<<12);
		board.updateFrame(40, new KeyState());
		assertEquals(1, game.combo);
		// comboDisplay shows the lost combo of 3 as -3; targetSpeed 163840 is half of 327680, the
		// speed the later test reaches.
		assertEquals(-3, game.comboDisplay);
		assertEquals(163840, board.player.targetSpeed);
		runOnGround(board, 1000);
		assertEquals(score, game.gameScore);
	}

	@Test
	public void aClearedBarScoresFourTimesTheComboOnLanding() {
		Projector board = new Projector();
		board.start(0);
		game.combo = 2;
		int score = game.gameScore;
		board.player.position = board.checkpoints[0]+(245<<12);
		board.player.height = 200000;
		board.updateFrame(40, new KeyState());
		assertEquals(score, game.gameScore);
		runOnGround(board, 1000);
		// The score comes only after landing: 4 times combo 2 gives 8, and a cleared bar leaves
		// targetSpeed at 0.
		assertEquals(score+8, game.gameScore);
		assertEquals(0, board.player.targetSpeed);
	}

	@Test
	public void aJumpRisesOverTheHighestBarAndLandsFarOn() {
		CarPhysics rider = new CarPhysics();
		rider.reset();
		rider.verticalSpeed = 1105920;
		rider.boost = 409600;
		int peak = 0, air = 0, start = rider.position;
		do {
			rider.update(40);
			peak = Math.max(peak, rider.height);
			air += 40;
		} while (rider.height > 0);
		// The peak plus bottomOffset must top 162201, air time must fall between 700 and 800 ms in
		// 40 ms steps, and the rider must travel more than 110 units forward; landing zeroes
		// height and vertical speed.
		assertTrue(peak+rider.bottomOffset > 162201);
		assertTrue(air > 700 && air < 800);
		assertTrue(rider.position-start > 110<<12);
		assertEquals(0, rider.height);
		assertEquals(0, rider.verticalSpeed);
	}

	@Test
	public void aKnockSlowsTheSpeedToItsTargetThenItGrowsBackToTheCap() {
		CarPhysics rider = new CarPhysics();
		rider.reset();
		rider.targetSpeed = 163840;
		for (int t = 0; t < 1000; t += 50)
			rider.update(50);
		// After one second the slowing target is cleared and speed is growing back; six seconds
		// later it sits at the cap.
		assertEquals(0, rider.targetSpeed);
		assertTrue(rider.speed > 163840 && rider.speed < 327680);
		for (int t = 0; t < 6000; t += 50)
			rider.update(50);
		assertEquals(327680, rider.speed);
	}

	@Test
	public void aLongStepOnTheGroundTurnsTheRiderAsFarAsTwoShortOnes() {
		CarPhysics once = new CarPhysics(), twice = new CarPhysics();
		once.reset();
		twice.reset();
		once.update(100);
		twice.update(50);
		twice.update(50);
		// rotation must not depend on how a span of time is cut into frames.
		assertEquals(twice.rotation, once.rotation);
	}

	@Test
	public void fixedPointSineAndCosineFollowTheCircle() {
		// Quarter degrees run from -720 to 720 degrees, and quarter<<10 is the angle in degrees
		// times 4096. Results read 4096 for 1.0: quarter 360 is 90 degrees, angle 368640, sine
		// 4096.
		for (int quarter = -2880; quarter <= 2880; ++quarter) {
			double radians = Math.toRadians(quarter/4.0);
			assertEquals(Math.sin(radians), FixedTrig.sine(quarter<<10)/4096.0, 0.001);
			assertEquals(Math.cos(radians), FixedTrig.cosine(quarter<<10)/4096.0, 0.001);
		}
	}

	private static void moveFrontTo(Projector board, int position) {
		board.player.position = position-board.player.rearOffset-board.player.length;
	}

	private static void runOnGround(Projector board, int ms) {
		for (int t = 0; t < ms; t += 40)
			board.updateFrame(40, new KeyState());
	}
}
