/*
 * Checks the static helpers of Checksum and Utils against fixed inputs: digests, a stream cipher,
 * Base64 and URL coding, a seeded random generator with saved states, digit and name building, and
 * buffer allocation. A last test grows a Drawable from zero capacity and reads its bounds back.
 * Only the random test relies on shared state, and it sets the seed itself first.
 */
package common;

import static org.junit.Assert.*;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ChecksumTest {

	@Test
	public void md5IsLowercaseHex() {
		// The well-known MD5 of "abc", so md5 must give lowercase hex with no separators; sign
		// gives the same digest for this string.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Checksum.md5("abc"));
		assertEquals(Checksum.md5("q=1key"), Checksum.sign("q=1key"));
	}

	@Test
	public void cipherIsRc4BothWays() {
		byte[] key = "Key".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = Checksum.cipher("Plaintext".getBytes(StandardCharsets.UTF_8), key);
		assertEquals("u/MW6NlArwrT", Checksum.encodeBase64(sealed, false));
		// Running the cipher again with the same key restores the text, as RC4 is its own inverse.
		assertEquals("Plaintext", new String(Checksum.cipher(sealed, key), StandardCharsets.UTF_8));
	}

	@Test
	public void base64AndUrlRoundTrip() {
		// With true the '/' of the standard alphabet becomes '_' and the '=' padding stays;
		// decodeBase64 reads the standard form.
		assertEquals("aGk_Pz4=", Checksum.encodeBase64("hi??>".getBytes(StandardCharsets.UTF_8), true));
		assertEquals("hi??>", new String(Checksum.decodeBase64("aGk/Pz4="), StandardCharsets.UTF_8));
		// Space becomes '+' and the non-ASCII character is written as its two UTF-8 bytes.
		assertEquals("a+b%26c%3D%C3%BC", Checksum.urlEncode("a b&c=\u00fc"));
		assertEquals("a b&c=\u00fc", Checksum.urlDecode("a+b%26c%3D%C3%BC"));
	}

	@Test
	public void seededRandomRepeatsAfterRestore() {
		Checksum.setSeed(42);
		// Slot 3 keeps the generator state just after seeding, so restoring it replays the same
		// three draws.
		Checksum.saveRandom(3);
		int[] first = { Checksum.randomInt(1000), Checksum.randomInt(1000), Checksum.randomInt(5, 7) };
		Checksum.restoreRandom(3);
		assertArrayEquals(first, new int[] { Checksum.randomInt(1000), Checksum.randomInt(1000), Checksum.randomInt(5, 7) });
		assertTrue(first[2] >= 5 && first[2] <= 7);
		// Seeding with a slot number puts the same seeded state into slot 4, so its first draw
		// matches first[0].
		Checksum.setSeed(42, 4);
		Checksum.restoreRandom(4);
		assertEquals(first[0], Checksum.randomInt(1000));
	}

	@Test
	public void digitsNamesAndNumbers() {
		// toDigits leads with the digit count 2 and a 0 in the sign place, while getTextChars
		// counts the '-' and writes it.
		assertArrayEquals(new char[] { 2, 0, '1', '2' }, Checksum.toDigits(-12));
		assertArrayEquals(new char[] { 3, '-', '1', '2' }, Utils.getTextChars(-12));
		assertEquals("12.te", Checksum.buildName(12, ".te"));
		// Characters 2 to 4 of "$c07" are "07", read as 7; a non-digit there gives -1.
		assertEquals(7, Checksum.parseNumber("$c07", 2, 4));
		assertEquals(-1, Checksum.parseNumber("$cx7", 2, 4));
		// allocateBuffer uses the platform's byte order, and allocate gives a direct buffer.
		assertEquals(ByteOrder.nativeOrder(), Utils.allocateBuffer(8).order());
		assertTrue(Checksum.allocate(8).isDirect());
	}

	@Test
	public void drawableGrowsAndReadsBounds() {
		Drawable bounds = new Drawable(0);
		for (int v : new int[] { 1, 10, 20, 30, 5 }) bounds.add(v);
		// Overwrites the fifth value, 5, in place, so the size stays 5.
		bounds.set(4, 6);
		assertEquals(5, bounds.size());
		assertEquals(6f, bounds.getBoundValue(4), 0f);
		bounds.clear();
		assertEquals(0, bounds.size());
	}
}
