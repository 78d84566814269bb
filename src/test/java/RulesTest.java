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
			rider.altitude = board.checkpoints[board.checkpointCount-1]-rider.tilt-rider.frontAxle+1;
			assertTrue(board.passedFirstCheckpoint() && board.passedLastCheckpoint());
		}
	}

	@Test
	public void aCheckpointAddsTimeAndRaisesTheComboOnlyAfterAStretchWithNoKnock() {
		Projector board = new Projector();
		board.start(0);
		game.combo = 1;
		game.pool = 1000;
		moveFrontTo(board, board.checkpoints[1]-4096);
		board.updateFrame(40, new KeyState());
		assertEquals(2, game.combo);
		assertTrue(game.pool > 1000 && (game.pool-1000) % 500 == 0);

		// knock the bar of the next fence, then reach the next checkpoint
		int fence = board.checkpoints[1]+(240<<12);
		board.player.altitude = fence;
		board.updateFrame(40, new KeyState());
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
		board.player.altitude = board.checkpoints[0]+(240<<12);
		board.updateFrame(40, new KeyState());
		assertEquals(1, game.combo);
		assertEquals(-3, game.comboDisplay);
		assertEquals(163840, board.player.targetThrust);
		runOnGround(board, 1000);
		assertEquals(score, game.gameScore);
	}

	@Test
	public void aClearedBarScoresFourTimesTheComboOnLanding() {
		Projector board = new Projector();
		board.start(0);
		game.combo = 2;
		int score = game.gameScore;
		board.player.altitude = board.checkpoints[0]+(245<<12);
		board.player.speed = 200000;
		board.updateFrame(40, new KeyState());
		assertEquals(score, game.gameScore);
		runOnGround(board, 1000);
		assertEquals(score+8, game.gameScore);
		assertEquals(0, board.player.targetThrust);
	}

	@Test
	public void aJumpRisesOverTheHighestBarAndLandsFarOn() {
		CarPhysics rider = new CarPhysics();
		rider.reset();
		rider.acceleration = 1105920;
		rider.drag = 409600;
		int peak = 0, air = 0, start = rider.altitude;
		do {
			rider.update(40);
			peak = Math.max(peak, rider.speed);
			air += 40;
		} while (rider.speed > 0);
		assertTrue(peak+rider.pivot > 162201);
		assertTrue(air > 700 && air < 800);
		assertTrue(rider.altitude-start > 110<<12);
		assertEquals(0, rider.speed);
		assertEquals(0, rider.acceleration);
	}

	@Test
	public void aKnockSlowsTheThrustToItsTargetThenItGrowsBackToTheCap() {
		CarPhysics rider = new CarPhysics();
		rider.reset();
		rider.targetThrust = 163840;
		for (int t = 0; t < 1000; t += 50)
			rider.update(50);
		assertEquals(0, rider.targetThrust);
		assertTrue(rider.thrust > 163840 && rider.thrust < 327680);
		for (int t = 0; t < 6000; t += 50)
			rider.update(50);
		assertEquals(327680, rider.thrust);
	}

	@Test
	public void aLongStepOnTheGroundTurnsTheRiderAsFarAsTwoShortOnes() {
		CarPhysics once = new CarPhysics(), twice = new CarPhysics();
		once.reset();
		twice.reset();
		once.update(100);
		twice.update(50);
		twice.update(50);
		assertEquals(twice.rotation, once.rotation);
	}

	@Test
	public void fixedPointSineAndCosineFollowTheCircle() {
		for (int quarter = -2880; quarter <= 2880; ++quarter) {
			double radians = Math.toRadians(quarter/4.0);
			assertEquals(Math.sin(radians), FixedTrig.sine(quarter<<10)/4096.0, 0.001);
			assertEquals(Math.cos(radians), FixedTrig.cosine(quarter<<10)/4096.0, 0.001);
		}
	}

	private static void moveFrontTo(Projector board, int position) {
		board.player.altitude = position-board.player.tilt-board.player.frontAxle;
	}

	private static void runOnGround(Projector board, int ms) {
		for (int t = 0; t < ms; t += 40)
			board.updateFrame(40, new KeyState());
	}
}
