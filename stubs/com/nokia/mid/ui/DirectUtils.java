/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP Graphics in
 * a DirectGraphics that draws through Graphics.drawRegion with the matching MIDP transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case FLIP_HORIZONTAL:
					transform = Sprite.TRANS_MIRROR;
					break;
				case FLIP_VERTICAL:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case ROTATE_180:
				case FLIP_HORIZONTAL | FLIP_VERTICAL:
					transform = Sprite.TRANS_ROT180;
					break;
				case ROTATE_90:
					transform = Sprite.TRANS_ROT270;
					break;
				case ROTATE_270:
					transform = Sprite.TRANS_ROT90;
					break;
				case FLIP_VERTICAL | ROTATE_90:
					transform = Sprite.TRANS_MIRROR_ROT270;
					break;
				case FLIP_HORIZONTAL | ROTATE_90:
					transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				default:
					transform = Sprite.TRANS_NONE;
					break;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
