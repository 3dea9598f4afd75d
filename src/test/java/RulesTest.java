/*
 * Checks single rules directly in the running game: record access, text wrapping, map lookups,
 * movement against walls and pits, the hopper's form change, touch tests, actor scripts and tile
 * recolouring. play() starts the game once for the class, so all tests share one state, and the
 * script test puts back the statics it replaces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked in a running game on stage 0 page 0. */
public class RulesTest {

	@BeforeClass
	public static void play() throws Exception {
		Host.play();
	}

	@Test
	public void accessRecordAppendsWhatIsMissingAndRefusesShortRecords() {
		byte[] data = { 7, 7, 7 };
		// Reading a missing record fails and zeroes the buffer, so {7, 7, 7} comes back as three
		// zeros.
		assertFalse(MainMidlet.accessRecord("rules", 5, data, true));
		assertArrayEquals(new byte[3], data);
		assertTrue(MainMidlet.accessRecord("rules", 1, new byte[] { 4, 5, 6 }, false));
		// A one-byte write to record 3 fails, and record 2 still reads as missing.
		assertFalse(MainMidlet.accessRecord("rules", 3, new byte[] { 8 }, false));
		byte[] back = new byte[3];
		assertTrue(MainMidlet.accessRecord("rules", 1, back, true));
		assertArrayEquals(new byte[] { 4, 5, 6 }, back);
		assertFalse(MainMidlet.accessRecord("rules", 2, back, true));
	}

	@Test
	public void wrapTextBreaksAtCaretsAndBeforeTheLineGetsTooWide() throws Exception {
		// wrapText is private and is reached by reflection; its result is compared as a whole
		// short array.
		Method wrap = GameCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, Font.class);
		wrap.setAccessible(true);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// A caret ends the first line after "ab" even at width 1000; six m's at the width of three
		// break after the third.
		assertArrayEquals(new short[] { 0, 2, 3, 3 }, (short[]) wrap.invoke(Host.canvas, "ab^cde", 1000, font));
		assertArrayEquals(new short[] { 0, 3, 3, 3 }, (short[]) wrap.invoke(Host.canvas, "mmmmmm", font.stringWidth("mmm"), font));
	}

	@Test
	public void mapLookupsTellSolidEmptyAndOutside() {
		// Pixels map to 16-pixel cells: x -1 is off the map and reads 3, y 11 * 16 = 176 is in row
		// 11, which reads 3, and (5 * 16, 3 * 16) is cell 5, 3, which reads 4.
		assertEquals(3, GameCanvas.blockAtPixel(-1, 100));
		assertEquals(1, GameCanvas.blockAtPixel(100, 100));
		assertEquals(3, GameCanvas.blockAtPixel(100, 11 * 16));
		assertEquals(4, GameCanvas.blockAtPixel(5 * 16, 3 * 16));
		assertEquals(1, GameCanvas.tileAtCell(3, 13));
		// tileAtCell gives -1 for column 40 and for cell 24, 12, while blockAtCell reads column -1
		// as 3.
		assertEquals(-1, GameCanvas.tileAtCell(40, 5));
		assertEquals(-1, GameCanvas.tileAtCell(24, 12));
		assertEquals(3, GameCanvas.tileAtCell(3, 11));
		assertEquals(3, GameCanvas.blockAtCell(-1, 5));
		assertEquals(1, GameCanvas.blockAtCell(3, 5));
	}

	@Test
	public void movesStopFlushAtWallsAndPitsReportFallingOut() {
		// A 6-pixel step right from x 214 would reach 220, but the wall stops it at 14 * 16 - 1 -
		// 6 = 217, with floorTile 3 as on a landing in play.
		Actor a = actor(4, 214, 175);
		a.moveStep = 6 << 8;
		a.moveWithCollision();
		assertEquals(14 * 16 - 1 - 6, a.xPos >> 8);
		assertEquals(3, a.floorTile);

		// Type 22 stops 8 pixels short of the same wall, not 6, so 212 + 6 = 218 becomes 215.
		Actor low = actor(22, 212, 175);
		low.moveStep = 6 << 8;
		low.moveWithCollision();
		assertEquals(14 * 16 - 1 - 8, low.xPos >> 8);

		// Falling 8 pixels from y 200 stops at 13 * 16 - 1 = 207 and sets floorTile 1.
		Actor falling = actor(4, 400, 200);
		falling.speedY = 8 << 8;
		falling.moveWithCollision();
		assertEquals(1, falling.floorTile);
		assertEquals(13 * 16 - 1, falling.yPos >> 8);
	}

	@Test
	public void aHangingHopperKeepsItsFormOnZeroWhileNoSlotIsSelected() {
		// No slot is selected at the start of page 0.
		assertEquals(-1, GameCanvas.selectedSlot);
		Actor hopper = actor(1, 100, 175);
		hopper.setAction(3, true);
		// Mask 1 is the '0' key, but with no slot selected the hanging hopper keeps type 1 and
		// action 3.
		GameCanvas.keysPressed = 1;
		hopper.update();
		assertEquals(1, hopper.type);
		assertEquals(3, hopper.action);
	}

	@Test
	public void onlyANonEmptyFrameBoxOutsideCooldownIsTouched() {
		Actor player = actor(5, 100, 175);
		// Type 22 touches nothing at the same spot; type 26 there is touched, but not once it is
		// 30 pixels away or while the player's cooldown is 5.
		assertFalse(player.collidesWith(actor(22, 100, 175)));
		Actor enemy = actor(26, 100, 175);
		assertTrue(player.collidesWith(enemy));
		enemy.xPos += 30 << 8;
		assertFalse(player.collidesWith(enemy));
		enemy.xPos -= 30 << 8;
		player.cooldown = 5;
		assertFalse(player.collidesWith(enemy));
	}

	@Test
	public void actorScriptsApplyHideOrHandBack() {
		// pageData and pageDone are shared statics, so they are saved here and put back in
		// finally.
		byte[][] data = AnimationController.pageData;
		byte[] done = AnimationController.pageDone;
		Actor hidden = Host.actor(8);
		try {
			AnimationController.pageData = new byte[][] { { 6, 8, 7, 2 }, { 8, 8 }, { 3, 0, 11, 1 } };
			AnimationController.pageDone = new byte[3];
			// Script 1 hides actor 8 with homeAction 2, marks pageDone[0] and returns null; script
			// 2 clears hold and wait and marks pageDone[1]; script 3 is returned as its own array
			// with scriptPos -1.
			assertEquals(null, AnimationController.loadScript((byte) 1));
			assertTrue(hidden.flagHold);
			assertEquals(2, hidden.homeAction);
			assertEquals(1, AnimationController.pageDone[0]);
			AnimationController.loadScript((byte) 2);
			assertFalse(hidden.flagHold || hidden.flagWait);
			assertEquals(1, AnimationController.pageDone[1]);
			assertSame(AnimationController.pageData[2], AnimationController.loadScript((byte) 3));
			assertEquals(-1, AnimationController.scriptPos);
		} finally {
			AnimationController.pageData = data;
			AnimationController.pageDone = done;
		}
	}

	@Test
	public void tilesZeroToThreeLoadTwoRecolouredVariants() throws Exception {
		Image[][] tiles = (Image[][]) Host.get("tileImages");
		// For each tile, variant 0 has 0xff00ff at pixel 0, 0, and variants 1 and 2 recolour that
		// pixel to two other, distinct colours.
		int[] pixel = new int[1];
		int[] seen = new int[3];
		for (int tile = 0; tile < 4; tile++) {
			for (int variant = 0; variant < 3; variant++) {
				assertNotNull(tiles[tile][variant]);
				tiles[tile][variant].getRGB(pixel, 0, 1, 0, 0, 1, 1);
				// The alpha byte is masked off so that only RGB is compared.
				seen[variant] = pixel[0] & 0xffffff;
			}
			assertEquals(0xff00ff, seen[0]);
			assertTrue(seen[1] != seen[0] && seen[2] != seen[0] && seen[1] != seen[2]);
		}
	}

	/** An actor of the given type, outside the game's pool, standing at x, y in pixels. */
	static Actor actor(int type, int x, int y) {
		Actor a = new Actor();
		// Coordinates are passed in 1/256 pixel, hence the shift by 8.
		a.enterState((byte) type, (byte) 0, (byte) 12, x << 8, y << 8);
		return a;
	}
}
