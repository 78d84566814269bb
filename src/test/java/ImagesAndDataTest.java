/*
 * Checks image scaling, the PNG writer, the running checksum and the settings parser. The MIDlet
 * starts once for the whole class, because scalePixels, readResource and readRecord are methods of
 * the running instance.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** image scaling, and the PNG writer, checksum and settings parser that GameCore gives the game */
public class ImagesAndDataTest {

	private static Main game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start();
	}

	@Test
	public void scaleImageStretchesAndShrinksColumnsAndRows() {
		int red = 0xFFFF0000, blue = 0xFF0000FF;
		Image source = Image.createRGBImage(new int[] {red, blue}, 2, 1, false);
		// Growing a 2x1 image to 4x2 doubles each pixel across and repeats the row; shrinking 4x1
		// to 2x1 keeps one pixel of each pair.
		assertArrayEquals(new int[] {red, red, blue, blue, red, red, blue, blue}, pixels(ImageTiler.scaleImage(source, 4, 2, true)));
		Image wide = Image.createRGBImage(new int[] {red, red, blue, blue}, 4, 1, false);
		assertArrayEquals(new int[] {red, blue}, pixels(ImageTiler.scaleImage(wide, 2, 1, true)));
	}

	@Test
	public void scalePixelsAveragesWhenShrinkingAndBlendsWhenGrowing() {
		// Shrinking averages the top nibbles, so 2 and 4 give 3 and 6 and 8 give 7; growing 2
		// pixels to 3 puts the midpoint 4 between the ends.
		short[] shrunk = game.scalePixels(new short[] {0x2000, 0x4000, 0x6000, (short)0x8000}, 4, 1, 2, 1);
		assertEquals(0x3000, shrunk[0]);
		assertEquals(0x7000, shrunk[1]);
		short[] grown = game.scalePixels(new short[] {0, (short)0x8000}, 2, 1, 3, 1);
		assertEquals(0, grown[0]);
		assertEquals(0x4000, grown[1]);
		assertEquals((short)0x8000, grown[2]);
	}

	@Test
	public void createPngWritesThePixelsAnImageReadsBack() {
		// Each 4-bit channel times 17 spans 0..255, so 0xF800 reads back as alpha FF with red 88,
		// and 0x80FF as alpha 88 with full green and blue.
		byte[] png = GameCore.createPng(new short[] {(short)0xF800, 0, (short)0xF0F0, (short)0x80FF}, 2, 2);
		int[] argb = pixels(Image.createImage(png, 0, png.length));
		assertEquals(0xFF880000, argb[0]);
		assertEquals(0, argb[1]>>>24);
		assertEquals(0xFF00FF00, argb[2]);
		assertEquals(0x8800FFFF, argb[3]);
	}

	@Test
	public void theChecksumIsTheCrc32OfTheBytesAddedSinceTheReset() {
		GameCore.resetChecksum();
		// These stale bytes must be dropped by the next reset; the two adds after it must then
		// equal one CRC32 over the joined bytes.
		GameCore.addChecksum("stale".getBytes());
		GameCore.resetChecksum();
		GameCore.addChecksum("73512094179D".getBytes());
		GameCore.addChecksum("Ali".getBytes());
		CRC32 crc = new CRC32();
		crc.update("73512094179DAli".getBytes());
		assertEquals(crc.getValue(), GameCore.getChecksum());
	}

	@Test
	public void settingsAreKeyValueLinesAndMissingResourcesGiveTheDefault() {
		// Lines split at the newline and at the first '=', then trimmed, so the carriage return
		// goes. 'no value' has no '=' and '=x' has an empty key, which leaves two keys.
		Hashtable props = GameCore.parseProperties("hiscore_url=http://h/s?a=1\r\n nick = Ali Veli \nno value\n=x\n");
		assertEquals(2, props.size());
		assertEquals("http://h/s?a=1", props.get("hiscore_url"));
		assertEquals("Ali Veli", props.get("nick"));
		byte[] none = new byte[0];
		assertSame(none, game.readResource("/missing", none));
		assertEquals("fallback", game.readRecord("missing", "fallback"));
	}

	private static int[] pixels(Image image) {
		int[] argb = new int[image.getWidth()*image.getHeight()];
		image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return argb;
	}
}
