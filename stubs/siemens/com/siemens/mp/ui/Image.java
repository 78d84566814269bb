package com.siemens.mp.ui;

import java.io.IOException;

/**
 * Stand-in for the Siemens phone's image loader: this host never scales images, so the
 * image is loaded as MIDP loads it.
 */
public class Image {

	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
