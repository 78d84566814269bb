package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's vibrator: it has no device to drive, so it prints what the
 * device was told.
 */
public class Vibrator {

	public static void triggerVibrator(int duration) {
		System.out.println("Vibrator.triggerVibrator: "+duration+" ms");
	}
}
