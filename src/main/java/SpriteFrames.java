/*
 * Holds one sprite set, loaded as five consecutive byte or short matrices, and draws its frames
 * piece by piece. A frame is a run of 4-byte pieces: rect index, transform, x offset and y offset.
 * drawFrame looks each rect up as four unsigned bytes, folds a horizontal mirror into the
 * transform, shifts the anchor and hands the piece to drawTransformed. drawTransformed uses
 * Graphics.drawRegion, or on Nokia devices draws the whole image through DirectGraphics under a
 * clip the size of the piece. getValue maps sequence steps to frame numbers, and readFrameInfo
 * reads one of two 4-byte boxes per frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instances made by the copying constructor share every array with their source and need setImage
 * before drawing.
 */
public class SpriteFrames {

	/**
	 * Four unsigned bytes per rect: x, y, width and height within the image.
	 */
	public byte[] rects;
	public byte[] boxes;
	public byte[][] frames;
	public byte[][] sequences;
	public short[] velocities;
	private Image image = null;

	/**
	 * 
	 * @param x
	 * @param y
	 * @param frameNumber
	 * @param mirror
	 */
	public final void drawFrame(int x, int y, int frameNumber, boolean mirror) {
		// Out-of-range frame numbers, such as the -1 from getValue, draw nothing.
		if(frameNumber <0 || frameNumber >= frames.length) {
			return;
		}
		final Graphics graphics = MainMidlet.graphics;
		final byte[] src = frames[frameNumber];
		final int length = src.length;
		int dstX;
		int dstY;
		int i = 0;
		while(i < length) {
			int rect = src[i++] & 0xff;

			int transform = src[i++];
			// The x offset is added normally and subtracted when mirrored, so a piece at +10 lands
			// at x + 10, or at x - 10 when mirrored.
			int offsetX = mirror ? src[i++] : -src[i++];
			dstX = x - offsetX;
			dstY = y + src[i++];
			// The rect index times 4 addresses x, y, width and height in rects, read
			// unsigned. Index 3 reads bytes 12 to 15.
			rect <<= 2;
			int rectX = rects[rect++] & 0xff;
			int rectY = rects[rect++] & 0xff;
			int rectWidth = rects[rect++] & 0xff;
			int rectHeight = rects[rect++] & 0xff;

			// Mirroring swaps each transform with its horizontally flipped partner: 0 and 2, 1 and
			// 3, 4 and 5, 6 and 7.
			if (mirror) {
				switch (transform) {
				case 0:
				case 1:
					transform += 2;
					break;
				case 2:
					transform -= 2;
					break;
				case 3:
					transform -= 2;
					break;
				case 4:
					transform++;
					break;
				case 5:
					transform--;
					break;
				case 6:
					transform++;
					break;
				case 7:
					transform--;
					break;

				default:
					break;
				}
			}
			// When a transform flips an axis, the piece's on-screen extent along that axis is
			// subtracted so the piece grows back from its anchor; quarter turns swap width and
			// height on screen, so ROT90 subtracts rectHeight from x.
			switch (transform) {
			case Sprite.TRANS_MIRROR_ROT180:
				dstY -= rectHeight;
				break;
			case Sprite.TRANS_MIRROR:
				dstX -= rectWidth;
				break;
			case Sprite.TRANS_ROT180:
				dstX -= rectWidth;
				dstY -= rectHeight;
				break;
			case Sprite.TRANS_ROT90:
				dstX -= rectHeight;
				break;
			case Sprite.TRANS_ROT270:
				dstY -= rectWidth;
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				dstX -= rectHeight;
				dstY -= rectWidth;
				break;
			default:
				// do nothing
            	break;
			}
			// The clip is reset for each piece because drawTransformed narrows it with clipRect,
			// which intersects with the current clip.
			graphics.setClip(0, AnimationController.clipTop,
					MainMidlet.screenWidth, AnimationController.clipHeight);

			drawTransformed(graphics, image, rectX, rectY, rectWidth, //
					rectHeight, transform, //
					dstX, dstY);
		}
	}
	/**
	 * Draws an image region with the given transform; on Nokia devices
	 * the transform is mapped to a DirectGraphics manipulation.
	 */
	static public final void drawTransformed(final Graphics graphics,
			final Image source, final int x_src, final int y_src,
			final int width, final int height, final int transform, final int x_dest,
			final int y_dest) {
		// Transforms 4 to 7 turn the region a quarter turn, so its on-screen width and height
		// swap.
		if (transform < 4) {
			graphics.clipRect(x_dest, y_dest, width, height);
		} else {
			graphics.clipRect(x_dest, y_dest,//
					height, width);
		}

		if (!GameCanvas.nokia) {
			graphics.drawRegion(source, x_src, y_src, width, height, transform, x_dest, y_dest,
					Graphics.TOP | Graphics.LEFT);
		} else {

			// These are the pixels right of and below the region, which a flip moves to the left
			// or top. Example: image width 100, x_src 10 and width 20 give 70, so a horizontally
			// flipped image is drawn at x_dest - 70 and the clip shows only the region.
			final int x_source_diff_right = source.getWidth() - width - x_src;
			final int y_source_diff_bottom = source.getHeight() - height - y_src;
			int x;
			int y;
			int manipulation;
			switch (transform) {
			case Sprite.TRANS_MIRROR_ROT180:
				x = x_dest - x_src;
				y = y_dest - y_source_diff_bottom;
				manipulation = DirectGraphics.FLIP_VERTICAL;
				break;
			case Sprite.TRANS_MIRROR:
				x = x_dest - x_source_diff_right;
				y = y_dest - y_src;
				manipulation = DirectGraphics.FLIP_HORIZONTAL;
				break;
			case Sprite.TRANS_ROT180:
				x = x_dest - x_source_diff_right;
				y = y_dest - y_source_diff_bottom;
				manipulation = DirectGraphics.ROTATE_180;
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				x = x_dest - y_src;
				y = y_dest - x_src;
				manipulation = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
				break;
			// MIDP transforms turn clockwise and DirectGraphics rotations counter-clockwise, so
			// TRANS_ROT90 uses ROTATE_270.
			case Sprite.TRANS_ROT90:
				x = x_dest - y_source_diff_bottom;
				y = y_dest - x_src;
				manipulation = DirectGraphics.ROTATE_270;
				break;
			case Sprite.TRANS_ROT270:
				x = x_dest - y_src;
				y = y_dest - x_source_diff_right;
				manipulation = DirectGraphics.ROTATE_90;
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				x = x_dest - y_source_diff_bottom;
				y = y_dest - x_source_diff_right;
				manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
				break;
			// Of the eight transforms, only TRANS_NONE reaches here, passing 0 as no manipulation.
			default:
				x = x_dest - x_src;
				y = y_dest - y_src;
				manipulation = transform;
				break;
			}
			DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
			dg.drawImage(source, x, y, Graphics.TOP | Graphics.LEFT,
					manipulation);
		}
	}

	public SpriteFrames(String filePath, int fileNumber) {
		// fileNumber advances once per read, so the five matrices come from consecutive entries.
		rects = MainMidlet.loadByteMatrix(filePath, fileNumber++)[0];
		boxes = MainMidlet.loadByteMatrix(filePath, fileNumber++)[0];
		// Empty boxes and velocities become null; with null boxes, readFrameInfo yields zeros.
		if (boxes.length == 0)
			boxes = null;
		frames = MainMidlet.loadByteMatrix(filePath, fileNumber++);
		sequences = MainMidlet.loadByteMatrix(filePath, fileNumber++);
		velocities = MainMidlet.loadShortMatrix(filePath, fileNumber++)[0];
		if (velocities.length == 0)
			velocities = null;
	}
	
	/**
	 * Array references are shared, not copied, and image is not carried over.
	 */
	public SpriteFrames(SpriteFrames sprites) {
		this.rects = sprites.rects;
		this.boxes = sprites.boxes;
		this.frames = sprites.frames;
		this.sequences = sprites.sequences;
		this.velocities = sprites.velocities;
	}
	

	
	public void setImage(Image image) {
		this.image = image;
	}
	
	/**
	 * 
	 * @param sequence
	 * @param step
	 * @return one frame number from sequences
	 */
	public int getValue(int sequence, int step) {
		
		if (sequence < 0 || sequence >= sequences.length )
			return -1;
		if (step < 0 || step >= sequences[sequence].length) {
			return -1;
		}
		
		return sequences[sequence][step];
	}
	
	public final void readFrameInfo(byte[] store, boolean alt, int frameNumber,
			boolean mirror) {
		if (store == null)
			return;

		if ((frameNumber < 0 || boxes == null)
				|| frameNumber >= frames.length) {
			for (int i = 0; i < 4; i++) {
				store[i] = 0;
			}
			return;
		}
		// Each frame owns 8 bytes and alt picks the second box, so frame 2 with alt reads bytes 20
		// to 23.
		int pos = (frameNumber << 3) + ((alt) ? 4 : 0);
		store[0] = boxes[pos++];
		store[1] = boxes[pos++];
		store[2] = boxes[pos++];
		store[3] = boxes[pos++];
		// Mirroring negates and swaps entries 0 and 2, so (-5, a, 7, b) becomes (-7, a, 5, b).
		if(mirror) {
			int temp = store[0];
			store[0] = (byte) -store[2];
			store[2] = (byte) -temp;
		}
	}
		
}
