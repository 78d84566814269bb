package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's display light: it has no device to drive, so it prints
 * what the device was told.
 */
public class Light {

	public static void setLightOn() {
		System.out.println("Light.setLightOn");
	}

	public static void setLightOff() {
		System.out.println("Light.setLightOff");
	}
}
