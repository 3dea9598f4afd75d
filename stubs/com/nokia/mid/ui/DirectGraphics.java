/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the one drawing call
 * the game makes, and the manipulation flags it passes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/**
	 * Draws the whole image, flipped and turned counter-clockwise by manipulation, with the
	 * result's anchor point at x, y.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
