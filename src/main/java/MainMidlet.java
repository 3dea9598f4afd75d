import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * 主遊戲類別
 */
public class MainMidlet extends MIDlet {

	private static byte[][] keyTable; // 色彩替換表

	public static MainMidlet instance; // 遊戲主程式

	private static byte[][] chunkHeaders; // 圖片檔頭資料

	// 資料讀取
	private static InputStream resourceStream = null; // 檔案串流
	/**
	 * These four describe the open stream: offsets belongs to currentPath, and the stream sits
	 * right after block currentIndex.
	 */
	private static String currentPath = ""; // 目前路徑
	private static int currentIndex = -1; // 目前索引
	private static int[] offsets = null; // 檔頭偏移量
	private static byte[] cachedBlock; // 快取資料塊
	static byte[] scratch = new byte[4]; // 四位元組通用參數

	public static int bytesRead; // 資料讀取計數

	// 繪圖
	static int screenWidth; // 螢幕寬度
	static int screenHeight; // 螢幕高度
	public static Graphics graphics; // 繪圖物件

	// 鍵盤
	static final int MASK_NUM0 = 1; // '0'
	static final int MASK_NUM1 = 2; // '1'
	static final int MASK_NUM2 = 4; // '2'
	static final int MASK_NUM3 = 8; // '3'
	static final int MASK_NUM4 = 16; // '4'
	static final int MASK_NUM5 = 32; // '5'
	static final int MASK_NUM6 = 64; // '6'
	static final int MASK_NUM7 = 128; // '7'
	static final int MASK_NUM8 = 256; // '8'
	static final int MASK_NUM9 = 512; // '9'
	static final int MASK_UP = 1024;
	static final int MASK_DOWN = 2048;
	static final int MASK_LEFT = 4096;
	static final int MASK_RIGHT = 8192;
	static final int MASK_FIRE = 16384;
	static final int MASK_SOFT_LEFT = 32768;
	static final int MASK_SOFT_RIGHT = 65536;
	static final int MASK_POUND = 524288; // '#'
	static final int MASK_STAR = 262144; // '*'
	static final int VALUE_10 = 10;

	// 按鍵組合
	static final int KEYS_UP = 1028; // MASK_UP | MASK_NUM2
	static final int KEYS_LEFT = 4112; // MASK_LEFT | MASK_NUM4
	static final int KEYS_FIRE = 16416; // MASK_FIRE | MASK_NUM5
	static final int KEYS_RIGHT = 8256; // MASK_RIGHT | MASK_NUM6
	static final int KEYS_DOWN = 2304; // MASK_DOWN | MASK_NUM8
	static final int KEYS_SIDEWAYS = 12368; // KEYS_LEFT | KEYS_RIGHT
	static final int KEYS_BACK = 5140; // KEYS_UP | KEYS_LEFT
	static final int KEYS_FORWARD = 10560; // KEYS_DOWN | KEYS_RIGHT
	static final int KEYS_MOVE = 15700; // KEYS_BACK | KEYS_FORWARD
	static final int KEYS_SELECT = 49184; // MASK_SOFT_LEFT | KEYS_FIRE

	static final int SEQ_0 = 0;
	static final int SEQ_1 = 1;
	static final int SEQ_2 = 2;
	static final int SEQ_3 = 3;
	static final int SEQ_4 = 4;
	static final int SEQ_5 = 5;
	static final int SEQ_6 = 6;
	static final int SEQ_7 = 7;

	public static final int SIDE_0 = 0;
	public static final int SIDE_1 = 1;
	public static final int SIDE_2 = 2;
	public static final int SIDE_3 = 3;
	public static final int SIDE_4 = 4;
	public static final int SIDE_5 = 5;
	public static final int SIDE_6 = 6;
	public static final int SIDE_7 = 7;

	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final int KIND_5 = 5;
	public static final int KIND_6 = 6;
	public static final int KIND_7 = 7;
	public static final int KIND_8 = 8;
	public static final int KIND_9 = 9;
	public static final int KIND_10 = 10;
	public static final int KIND_11 = 11;
	public static final int KIND_12 = 12;
	public static final int KIND_13 = 13;

	// / <summary>
	// / 建構子
	// / </summary>
	public MainMidlet() {
		instance = this;
		new GameCanvas();
	}

	// / <summary>
	// / 開始應用
	// / </summary>
	protected void startApp() throws MIDletStateChangeException {
		// 何事不做
	}

	// / <summary>
	// / 暫停應用
	// / </summary>
	protected void pauseApp() {

	}

	// / <summary>
	// / 毀滅應用
	// / </summary>
	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(instance).setCurrent(null);
		notifyDestroyed();
	}

	// / <summary>
	// / 鍵值查表
	// / </summary>
	// / <param name="key">鍵值</param>
	// / <returns>鍵碼</returns>
	public static int keyMask(int key) {
		switch (key) {
		case -22:
		case -11:
		case -7:
		case 22:
			return MASK_SOFT_RIGHT;

		case -21:
		case 21:
			break;

		// Without altKeyMap, -5 falls through to MASK_FIRE; -2 below likewise falls into MASK_DOWN.
		case -5:
			if (GameCanvas.altKeyMap) {
				return MASK_RIGHT;
			}
			// 向下穿透

		case -20:
		case 20:
			return MASK_FIRE;

		case -6:
			if (GameCanvas.altKeyMap) {
				return MASK_DOWN;
			}
			break;

		case -4:
		case 5:
			return MASK_RIGHT;

		case -3:
		case 2:
			return MASK_LEFT;

		case -2:
			if (GameCanvas.altKeyMap) {
				return MASK_LEFT;
			}
			// 向下穿透

		case 6:
			return MASK_DOWN;

		case -1:
		case 1:
			return MASK_UP;

		case Canvas.KEY_POUND:
			return MASK_POUND;

		case Canvas.KEY_STAR:
			return MASK_STAR;

		case Canvas.KEY_NUM0:
			return MASK_NUM0;

		case Canvas.KEY_NUM1:
			return MASK_NUM1;

		case Canvas.KEY_NUM2:
			return MASK_NUM2;

		case Canvas.KEY_NUM3:
			return MASK_NUM3;

		case Canvas.KEY_NUM4:
			return MASK_NUM4;

		case Canvas.KEY_NUM5:
			return MASK_NUM5;

		case Canvas.KEY_NUM6:
			return MASK_NUM6;

		case Canvas.KEY_NUM7:
			return MASK_NUM7;

		case Canvas.KEY_NUM8:
			return MASK_NUM8;

		case Canvas.KEY_NUM9:
			return MASK_NUM9;

		default:
			return 0;
		}
		// Codes that break out of the switch map to MASK_SOFT_LEFT; unlisted codes map to 0.
		return MASK_SOFT_LEFT;
	}

	// / <summary>
	// / 整屏著色
	// / </summary>
	// / <param name="color">顏色</param>
	public static void fillScreen(int color) {
		graphics.setColor(color);
		// The clip is left at full screen, so a caller with its own clip must set it again.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	// / <summary>
	// / 讀取整數
	// / </summary>
	// / <param name="source">資料陣列</param>
	// / <param name="offset">資料起始位置</param>
	// / <param name="bytes">資料長度</param>
	// / <returns>整數</returns>
	public static final int readInt(byte[] source, int offset, int bytes) {
		int value = 0;
		int i = bytes;
		while (--i >= 0) {
			// Little-endian and signed: the byte at the highest index is sign-extended and the
			// rest are masked to 0..255. {0x01, 0x02} gives 513 and {0x00, 0xFF} gives -256.
			value = value << 8 | source[i + offset]
					& (i == bytes - 1 ? -1 : 255);
		}

		return value;
	}

	// / <summary>
	// / 載入資料塊
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="index">索引</param>
	// / <returns>資料塊</returns>
	public static final byte[] loadBlock(String path, int index) {
		try {
			int skipCount = 0;
			boolean samePath = path.equals(currentPath);

			// 查看資料流
			if (resourceStream != null) {
				if (samePath && index > currentIndex) {
					// Reading ahead in the same file only skips the gap from the end of the
					// current block. Going backwards or switching files reopens the stream.
					skipCount = offsets[index] - offsets[currentIndex + 1];
				} else if (samePath && index == currentIndex && cachedBlock != null) {
					// The cached array itself is returned, so changing it changes what later calls
					// for this block receive.
					return cachedBlock;
				} else {
					resourceStream.close();
					resourceStream = null;
					cachedBlock = null;
				}
			}

			// A negative index still runs the close above, so it releases the stream and returns
			// null.
			if (index < 0) {
				return null;
			}

			// 資料流為空
			if (resourceStream == null) {
				// 打開串流
				resourceStream = path.getClass().getResourceAsStream(path);

				if (samePath) {
					// On reopening, the header is skipped and the offsets already read are reused.
					// For example, 4 offsets give 3 * 5 = 15 bytes.
					for (long n = 3 * (offsets.length + 1), r; n > 0 && (r = resourceStream.skip(n)) > 0; n -= r) {
						bytesRead += r;
					}
				} else {
					byte[] startOffsetBuffer = new byte[3];

					for (int n = 0, r; n < 3 && (r = resourceStream.read(startOffsetBuffer, n, 3 - n)) > 0; n += r) {
						bytesRead += r;
					}

					// File layout: a 3-byte count N, then N 3-byte offsets measured from the end
					// of this header, then the blocks. The last offset only marks an end, so valid
					// indices run from 0 to N - 2.
					int count = readInt(startOffsetBuffer, 0, 3);

					byte[] offsetBytes = new byte[3 * count];
					offsets = new int[count];

					for (int n = 0, r; n < offsetBytes.length && (r = resourceStream.read(offsetBytes, n, offsetBytes.length - n)) > 0; n += r) {
						bytesRead += r;
					}

					for (int x = 0; x < offsets.length; ++x) {
						offsets[x] = readInt(offsetBytes, x * 3, 3);
					}

					currentPath = path;
				}

				skipCount = offsets[index];
			}

			// For example, offsets 0, 40 and 100 give block 1 a size of 60.
			int blockSize = offsets[index + 1] - offsets[index];

			currentIndex = index;

			cachedBlock = new byte[blockSize];

			// A stream may skip or read less than asked in one call.
			for (long n = skipCount, r; n > 0 && (r = resourceStream.skip(n)) > 0; n -= r) {
				bytesRead += r;
			}
			for (int n = 0, r; n < blockSize && (r = resourceStream.read(cachedBlock, n, blockSize - n)) > 0; n += r) {
				bytesRead += r;
			}

			return cachedBlock;
		} catch (IOException err) {
			return null;
		}
	}

	// / <summary>
	// / 載入短整數陣列
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="head">檔頭索引</param>
	// / <returns>短整數陣列</returns>
	public static final short[] loadShorts(String path, int[] head) {
		short[] result = null;

		byte[] source;

		// head works both ways: [0] names the block, and [1] to [4] receive length, size,
		// total and the flag (1 or 0).
		if ((source = loadBlock(path, head[0])) != null) {
			int condition = 0;
			int cursor = 0;
			int raggedBit = 32768;
			int outIndex = 0;

			// 讀取矩陣之X與Y向量
			for (; cursor < 4;) {
				condition = condition << 8 | 0x00ff & source[cursor++];
			}

			// The 4-byte big-endian header holds a count in its high 16 bits, a size in its low 15
			// bits and a flag in bit 15.
			int length = condition >>> 16;
			int rowSize = condition & raggedBit - 1;
			boolean ragged = (condition & raggedBit) > 0;

			// With the flag set, the data is `length` row lengths followed by `rowSize` packed
			// values; otherwise it is a full length × rowSize grid.
			int total = ragged ? length + rowSize : length * rowSize;

			result = new short[total];

			while (outIndex < total) {
				// Any byte other than 0x80 is a literal stored sign-extended, so -128 itself can
				// only come through an escape.
				if ((condition = source[cursor++]) != -128) {
					result[outIndex++] = (short) condition;
				} else {
					condition = source[cursor++];
					condition = condition << 8 | 255 & source[cursor++];

					int repeat = condition & 4095;

					// The low 12 bits are a count and the top bits pick the mode: 1 copies that
					// many raw big-endian 16-bit values, 2 repeats one signed byte, and any other
					// value repeats one 16-bit value. For example, 80 20 05 07 yields five 7s.
					switch (condition >> 12) {
					case 1:
						for (int n = 0; n++ < repeat;) {
							result[outIndex] |= (short) (source[cursor++] << 8);
							result[outIndex++] |= source[cursor++] & 255;
						}
						continue;

					case 2:
						condition = source[cursor++];
						break;

					default:
						condition = (short) (source[cursor++] << 8);
						condition = (short) (condition | source[cursor++] & 255);
						break;
					}
					int y = 0;

					while (y++ < repeat) {
						result[outIndex++] = (short) condition;
					}
				}
			}
			head[1] = length;
			head[2] = rowSize;
			head[3] = total;
			head[4] = ragged ? 1 : 0;
		}

		return result;
	}

	// / <summary>
	// / 載入短整數矩陣
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="pageIndex">配置索引</param>
	// / <returns>短整數矩陣</returns>
	public static final short[][] loadShortMatrix(String path, int pageIndex) {
		short[][] result = null;

		int[] head = { pageIndex, 0, 0, 0, 0 };

		short[] source = null;

		if ((source = loadShorts(path, head)) != null) {
			int rows = head[1];
			int rowLength = head[2];
			int remaining = head[3];
			boolean ragged = head[4] == 1;
			int limit = ragged ? rows : 0;
			int column = 0;

			result = new short[rows][];

			// Rows are filled from the last back to the first. For example, ragged with length
			// 2, size 3 and source {1, 2, a, b, c}: limit is 2, row 1 becomes {b, c}, row 0
			// becomes {a}, and the loop stops when only the two length entries remain.
			while (remaining > limit) {
				if (column == 0) {
					column = ragged ? source[rows - 1] : rowLength;
					result[--rows] = new short[column];
				}

				if (column > 0) {
					result[rows][--column] = (short) source[--remaining];
				}
			}

			// Rows the data never reached, such as leading zero-length rows, get empty arrays
			// instead of null.
			while (rows > 0) {
				--rows;
				result[rows] = new short[0];
			}
		}

		return result;
	}

	// / <summary>
	// / 載入(短整數)位元組矩陣
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="pageIndex">頁面索引</param>
	// / <returns>位元組矩陣</returns>
	public static final byte[][] loadByteMatrix(String path, int pageIndex) {
		byte[][] result = null;

		int[] head = { pageIndex, 0, 0, 0, 0 };

		short[] source = null;

		if ((source = loadShorts(path, head)) != null) {
			int rows = head[1];
			int rowLength = head[2];
			int remaining = head[3];
			boolean ragged = head[4] == 1;
			int limit = ragged ? rows : 0;
			int column = 0;

			result = new byte[rows][];

			while (remaining > limit) {
				if (column == 0) {
					column = ragged ? source[rows - 1] : rowLength;
					result[--rows] = new byte[column];
				}

				if (column > 0) {
					result[rows][--column] = (byte) source[--remaining];
				}
			}

			while (rows > 0) {
				--rows;
				result[rows] = new byte[0];
			}
		}

		return result;
	}

	// / <summary>
	// / 載入字串(資料塊)
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="index">索引</param>
	// / <returns>字串</returns>
	public static final String loadString(String path, int index) {
		String result = null;

		int i = 0;

		byte[] source;

		if ((source = loadBlock(path, index)) != null) {
			// The first two bytes are skipped. Each later pair is read little-endian and XORed
			// with 0xAAAA, and the char cast keeps only the low 16 bits. The block needs at least
			// two bytes, and an odd trailing byte is ignored.
			char[] dest = new char[source.length / 2 - 1];

			for (i = 1; i < source.length / 2; i++) {
				dest[i - 1] = (char) (43690 ^ readInt(source, i << 1, 2));
			}

			result = new String(dest);
		}

		return result;
	}

	// / <summary>
	// / 載入字串陣列
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="index">索引</param>
	// / <returns>字串陣列</returns>
	public static final String[] loadStringArray(String path, int index) {
		String[] result = null;
		String text = loadString(path, index);

		int position = 0;
		// The text is "count|item|item...". A null text or an unparsable count throws. The last
		// item runs to the end of the text.
		int i = text.indexOf("|", position);

		String codeStr = text.substring(position, i);

		int code = Integer.parseInt(codeStr);

		result = new String[code];

		position = i + 1;
		int count = 0;

		while (count < code) {
			result[count++] = ((i = text.indexOf("|", position)) > 0) ? text
					.substring(position, i) : text.substring(position);
			position = i + 1;
		}

		return result;
	}

	// / <summary>
	// / 載入圖片
	// / </summary>
	// / <param name="path">路徑</param>
	// / <param name="index">索引</param>
	// / <param name="palette">配色索引(0為原色)</param>
	// / <returns>圖片陣列</returns>
	public static final Image[] loadImages(String path, int index,
			int palette) {
		Image[] result = null;
		byte[] source;

		if ((source = loadBlock(path, index)) != null) {
			int cursor = 0;
			int offset = 0;
			int recolorCount = 0;
			int frameCount = source[cursor++];

			result = new Image[frameCount];

			for (int frame = 0; frame < frameCount; frame++) {
				int chunkCode = source[cursor++];
				byte[][] chunks = new byte[chunkCode + 2][0];
				chunks[0] = chunkHeaders[0];
				chunks[chunks.length - 1] = chunkHeaders[5];

				for (int chunk = 1; chunk <= chunkCode; ++chunk) {
					int chunkLength = source[cursor++] << 8
							| 0xff
							& source[cursor++];
					int chunkType = source[cursor++];

					if (chunkType == 2) {
						// The chunk recoloured is the last one of type index 2.
						offset = chunk;
					}

					// A chunk is 4 length bytes, 4 type bytes from chunkHeaders, the data and a
					// 4-byte CRC, hence chunkLength + 12. The array starts zeroed, so the |= below
					// just sets the low two length bytes.
					chunks[chunk] = new byte[chunkLength + 12];
					chunks[chunk][2] |= chunkLength >>> 8;
					chunks[chunk][3] |= chunkLength & 0xff;
					System.arraycopy(chunkHeaders[chunkType], 0, chunks[chunk], 4,
							4);
					System.arraycopy(source, cursor, chunks[chunk], 8,
							chunkLength + 4);
					cursor += chunkLength + 4;
				}

				// Recolouring happens only for a palette above 0 and a table for this block
				// longer than 7 bytes. palette counts from 1.
				if (palette > 0 && keyTable[index].length > 7) {
					byte[] table = keyTable[index];
					chunkCode = offset;
					int x2 = chunks[chunkCode].length - 4;
					// 預先計算之CRC狀態
					int crc = 0xB45776AA;
					int position = 8;

					// Steps three bytes at a time from 8, past length and type, up to the 4 CRC
					// bytes. The data length must be a multiple of 3, so that position ends
					// exactly on the CRC slot written below.
					while (position < x2) {
						// Table layout: table[0] is a count K, then entries of a 3-byte key colour
						// followed by K 3-byte replacements. With K = 2 the first key is at 1..3,
						// its replacements at 4..6 and 7..9, and the next key at 10; palette 2
						// copies from 7.
						for (int tableIndex = 1; tableIndex < table.length;) {
							boolean match = chunks[chunkCode][position] == table[tableIndex++];
							match &= chunks[chunkCode][position + 1] == table[tableIndex++];
							match &= chunks[chunkCode][position + 2] == table[tableIndex++];

							if (match) {
								System.arraycopy(table, tableIndex + 3
										* (palette - 1), chunks[chunkCode],
										position, 3);
								break;
							}

							tableIndex += 3 * table[0];
						}

						for (int j = 3; j-- > 0;) {
							crc = crcUpdate(chunks[chunkCode][position++], crc);
						}
					}

					crc = ~crc;
					int shift = 24;

					while (shift >= 0) {
						// The inverted CRC is written big-endian into the 4 bytes after the data.
						chunks[chunkCode][position++] = (byte) (crc >> shift);
						shift -= 8;
					}
					recolorCount++;
				}

				int size = 0;
				for (int i = 0; i < chunks.length; ++i) {
					size += chunks[i].length;
				}

				byte[] imageData = new byte[size];

				offset = 0;
				int i = 0;

				while (i < chunks.length) {
					System.arraycopy(chunks[i], 0, imageData, offset,
							chunks[i].length);
					offset += chunks[i].length;
					++i;
				}

				try {
					result[frame] = Image.createImage(imageData, 0,
							imageData.length);
				} catch (IllegalArgumentException e) {
					result[frame] = null;
				}
			}
		}

		return result;
	}

	// / <summary>
	// / CRC更新
	// / </summary>
	// / <param name="data">資料</param>
	// / <param name="crc">CRC值</param>
	// / <returns>更新資料</returns>
	private static int crcUpdate(byte data, int crc) {
		int r = crc ^ (data & 0xff);
		for (int i = 0; i < 8; i++) {
			if ((r & 1) != 0) {
				r = (r >>> 1) ^ 0xEDB88320;
			} else {
				r >>>= 1;
			}
		}
		return r;
	}

	// / <summary>
	// / 初始化表格
	// / </summary>
	// / <param name="rsName">資源路徑</param>
	public static final void initTables(String rsName) {
		// Only the first call loads; later calls ignore rsName. This must run before loadImages,
		// which reads both tables.
		if (keyTable == null) {
			keyTable = loadByteMatrix(rsName, 0);
			chunkHeaders = loadByteMatrix(rsName, 1);

		}
	}

	// / <summary>
	// / 資料庫數據處理
	// / </summary>
	// / <param name="rsName">檔名</param>
	// / <param name="index">索引</param>
	// / <param name="data">數據</param>
	// / <param name="toRead">讀取</param>
	// / <returns>讀寫成功</returns>
	public static final boolean accessRecord(String rsName, int index,
			byte[] data, boolean toRead) {
		boolean success = true;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(rsName, true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				// If the store is empty or index is past the count, data is appended and false is
				// returned. On a read, data is zeroed first, so the new record is blank.
				if (index > re.numRecords()) {
					success = false;
				} else {
					if (toRead) {
						// Record ids start at 1. A record shorter than data makes the copy throw,
						// which returns false.
						System.arraycopy(rs.getRecord(index), 0, data, 0,
								data.length);
					} else {
						rs.setRecord(index, data, 0, data.length);
					}
				}
			} else {
				success = false;
			}
			if (!success) {
				if (toRead) {
					for (int i = data.length; --i >= 0;) {
						data[i] &= 0;
					}
				}
				rs.addRecord(data, 0, data.length);
			}
			re.destroy();
			rs.closeRecordStore();

		} catch (Exception err) {
			success = false;
			// The store opened above is closed on a failure too.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return success;
	}
}
