package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's vibration and light control: it has no device to drive,
 * so it prints what the device was told.
 */
public class DeviceControl {

	/**
	 * Frequency is not checked in this stub; Nokia's throws IllegalArgumentException outside 0 to
	 * 100.
	 */
	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl.startVibra: frequency "+freq+", "+duration+" ms");
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights: light "+num+", level "+level);
	}
}
