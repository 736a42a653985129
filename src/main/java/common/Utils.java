/*
 * Thin helpers: a buffer allocation that delegates to Checksum, and a length-prefixed character
 * form of an int.
 */
package common;

import java.nio.ByteBuffer;

public final class Utils {

	public static ByteBuffer allocateBuffer(int size) {
		return Checksum.allocateBuffer(size);
	}

	/** [0] character count, then the characters of the number from [1]. */
	public static char[] getTextChars(int number) {
		// Keeps the sign, unlike Checksum.toDigits: -45 gives [3, '-', '4', '5'].
		String text = String.valueOf(number);
		char[] chars = new char[text.length() + 1];
		chars[0] = (char) text.length();
		text.getChars(0, text.length(), chars, 1);
		return chars;
	}
}
