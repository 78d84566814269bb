package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's full screen canvas: a MIDP canvas that covers the whole screen.
 * Not part of the game jar; its jar on the classpath makes a run a Nokia phone.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Commands can still be added in this stub; Nokia's FullCanvas throws IllegalStateException on
	 * addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
