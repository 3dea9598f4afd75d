import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrames {

	public byte[] colorTable;
	public byte[] flipTable;
	public byte[][] frames;
	public byte[][] frameValues;
	public short[] offsets;
	private Image image = null;

	/**
	 * 
	 * @param x
	 * @param y
	 * @param frameNumber
	 * @param mirror
	 */
	public final void drawFrame(int x, int y, int frameNumber, boolean mirror) {
		if(frameNumber <0 || frameNumber >= frames.length) {
			return;
		}
		final Graphics graphics = MainMidlet.graphics;
		final byte[] src = (frames[frameNumber]);
		final int rowValue = src.length;
		int dstX;
		int dstY;
		int i = 0;
		while(i < rowValue) {
			int matrixRow = (src[i++]) & 0xff;

			int transform = src[i++];
			// Each part is 4 bytes: rect index, transform, x offset and y offset. Mirroring
			// negates the x offset.
			int curshift = mirror ? (int) (src[i++]) : -(src[i++]);
			dstX = x - (curshift);
			dstY = y + src[i++];
			// The rect index times 4 addresses x, y, width and height in colorTable, read
			// unsigned. Index 3 reads bytes 12 to 15.
			matrixRow <<= 2;
			int rectX = colorTable[matrixRow++] & 0xff;
			int rectY = colorTable[matrixRow++] & 0xff;
			int rectWidth = colorTable[matrixRow++] & 0xff;
			int rectHeight = colorTable[matrixRow++] & 0xff;

			if (mirror) {
				// Swaps each transform with its horizontal mirror: 0 and 2, 1 and 3, 4 and 5, 6
				// and 7.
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
			// A flipped axis makes the offset mark the far edge, so the region moves back by its
			// size on that axis. Rotations swap width and height.
			switch (transform) {
			case 1:// TRANS_MIRROR_ROT180
				dstY -= rectHeight;
				break;
			case 2: // TRANS_MIRROR
				dstX -= rectWidth;
				break;
			case 3: // TRANS_ROT180 
				dstX -= rectWidth;
				dstY -= rectHeight;
				break;
			case 5:// TRANS_ROT90
				dstX -= rectHeight;
				break;
			case 6://TRANS_ROT270
				dstY -= rectWidth;
				break;
			case 7: //TRANS_MIRROR_ROT90
				dstX -= rectHeight;
				dstY -= rectWidth;
				break;
			default:
				// do nothing
            	break;
			}
			// The clip is restored for each part because drawTransformed narrows it with clipRect.
			graphics.setClip(0, AnimationController.cameraX,
					MainMidlet.screenWidth, AnimationController.cameraY);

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
			final int width, final int height, final int Transform, final int x_dest,
			final int y_dest) {
		int m_Transform = Transform, m_x_src = x_src, m_width = width, m_x_dest = x_dest;



		if (m_Transform < 4) {
			// Transforms 4 to 7 turn the region a quarter, so the clip swaps width and height.
			graphics.clipRect(m_x_dest, y_dest, m_width, height);
		} else {
			graphics.clipRect(m_x_dest, y_dest,//
					height, m_width);
		}

		if (!GameCanvas.nokia) {
			graphics.drawRegion(source, m_x_src, y_src, m_width, height, m_Transform, m_x_dest, y_dest,
					Graphics.TOP | Graphics.LEFT);
		} else {

			// DirectGraphics draws the whole image. The image is shifted by the distance from the
			// region to whichever image edge lands at top-left after the transform, and the clip
			// hides the rest.
			final int x_source_diff_right = source.getWidth() - m_width - m_x_src;
			final int y_source_diff_bottom = source.getHeight() - height - y_src;
			final int x_source_diff = m_x_src, y_source_diff = y_src;
			int x = m_x_dest;
			int y = y_dest;


			int m_lib_transform = 0;


			switch (m_Transform) {
			case 1:
				x = m_x_dest - x_source_diff;
				y = y_dest - y_source_diff_bottom;
				// 8192 and 16384 are the DirectGraphics horizontal and vertical flips, and 90, 180
				// and 270 are rotations. 16474 and 8282 combine a flip with 90.
				m_lib_transform = 16384;
				break;
			case 2:
				x = m_x_dest - x_source_diff_right;
				y = y_dest - y_source_diff;
				m_lib_transform = 8192;
				break;
			case 3:
				x = m_x_dest - x_source_diff_right;
				y = y_dest - y_source_diff_bottom;
				m_lib_transform = 180;
				break;
			case 4:
				x = m_x_dest - y_source_diff;
				y = y_dest - x_source_diff;
				m_lib_transform = 16474;
				break;
			case 5:
				x = m_x_dest - y_source_diff_bottom;
				y = y_dest - x_source_diff;

				m_lib_transform = 270;
				break;
			case 6:
				x = m_x_dest - y_source_diff;
				y = y_dest - x_source_diff_right;
				m_lib_transform = 90;
				break;
			case 7:
				x = m_x_dest - y_source_diff_bottom;
				y = y_dest - x_source_diff_right;
				m_lib_transform = 8282;
				break;
			default:
				x = m_x_dest - x_source_diff;
				y = y_dest - y_source_diff;
				m_lib_transform = m_Transform;
				break;
			}
			DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
			dg.drawImage(source, x, y, Graphics.TOP | Graphics.LEFT,
					m_lib_transform);
		}
	}

	//Constructor
	public SpriteFrames(String filePath, int fileNumber) {
		colorTable = MainMidlet.loadByteMatrix(filePath, fileNumber++)[0];
		flipTable = MainMidlet.loadByteMatrix(filePath, fileNumber++)[0];
		// Empty flipTable and offsets become null; with a null flipTable, readFrameInfo yields
		// zeros.
		if (flipTable.length == 0)
			flipTable = null;
		frames = MainMidlet.loadByteMatrix(filePath, fileNumber++);
		frameValues = MainMidlet.loadByteMatrix(filePath, fileNumber++);
		if (frameValues == null)
			frameValues = null;
		offsets = MainMidlet.loadShortMatrix(filePath, fileNumber++)[0];
		if (offsets.length == 0)
			offsets = null;
	}
	
	/**
	 * Shares the other sprite's tables. The image stays null until setImage.
	 */
	public SpriteFrames(SpriteFrames sprites) {
		this.colorTable = sprites.colorTable;
		this.flipTable = sprites.flipTable;
		this.frames = sprites.frames;
		this.frameValues = sprites.frameValues;
		this.offsets = sprites.offsets;
	}
	

	
	public void setImage(Image image) {
		this.image = image;
	}
	
	/**
	 * 
	 * @param column
	 * @param row
	 * @return one byte value from frameValues
	 */
	public int getValue(int column, int row) {
		
		if (column < 0 || column >= frameValues.length )
			return -1;
		// Out-of-range indexes give -1, the same as a stored -1 byte.
		if (row < 0 || row >= frameValues[column].length) {
			return -1;
		}
		
		return frameValues[column][row];
	}
	
	public final void readFrameInfo(byte[] store, boolean alt, int frameNumber,
			boolean mirror) {
		if (store == null)
			return;

		// A missing table or an out-of-range frame zeroes the first 4 bytes, so store needs at
		// least 4.
		if ((frameNumber < 0 || flipTable == null)
				|| frameNumber >= frames.length) {
			for (int i = 0; i < 4; i++) {
				store[i] = 0;
			}
			return;
		}
		// Eight bytes per frame, holding two 4-byte boxes; alt picks the second. Frame 2 with alt
		// reads bytes 20 to 23.
		int pos = (frameNumber << 3) + ((alt) ? 4 : 0);
		store[0] = flipTable[pos++];
		store[1] = flipTable[pos++];
		store[2] = flipTable[pos++];
		store[3] = flipTable[pos++];
		if(mirror) {
			// Reflects the box about x 0: left becomes the negated right, and right the negated
			// left.
			int temp = store[0];
			store[0] = (byte) -store[2];
			store[2] = (byte) -temp;
		}
	}
		
}
