/*
 * Stateless conversions sit alongside two kinds of shared static state: the 48-bit random state
 * with its sixteen save slots, and the scratch matrix and vectors used by projection and
 * billboarding. Because of that scratch, worldToScreen and screenToWorld return the same Vector3
 * on every call, so callers must copy the result before calling again, and these methods must not
 * run on two threads at once. Projection reads the viewport and matrices currently held by
 * RenderQueue.
 */
package common;

import adapter.AdaIO;
import core.Matrix;
import core.ObjVector;
import core.Vector3;
import core.Vector4;
import engine.RenderQueue;
import extend.JsonParser;
import extend.XmlParser;
import extend.ZipExtractor;
import math.Camera;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Static helpers: hashes, codings, the cipher, the seeded generator, clocks, projection,
 * resource names, native buffers and the HTTP content helpers.
 */
public final class Checksum {

	/**
	 * Captured once at class initialisation. It is the base for getTimeMillis and also the default
	 * random seed, so unseeded sequences differ from run to run.
	 */
	private static final long startTime = System.currentTimeMillis();

	/**
	 * setSeed stores an int sign-extended; randomInt masks the state to 48 bits on its next step.
	 */
	private static long randomState = startTime;

	/**
	 * An index outside 0..15 throws ArrayIndexOutOfBoundsException.
	 */
	private static final long[] savedStates = new long[16];

	/**
	 * Scratch space for projection times model-view, overwritten by every projection call.
	 */
	private static final Matrix projection = new Matrix();

	private static final Vector4 point = new Vector4();

	private static final Vector3 result = new Vector3();

	/**
	 * Scratch for applyBillboard, reset at the start of each call.
	 */
	private static final Vector3 axisX = new Vector3(), axisY = new Vector3(), axisZ = new Vector3(), scale = new Vector3();

	/**
	 * This is the basic decoder, which rejects '-' and '_', so text from encodeBase64 with urlSafe
	 * set can fail here with IllegalArgumentException.
	 */
	public static byte[] decodeBase64(String text) {
		return Base64.getDecoder().decode(text);
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte is masked to 0..255 and written as two hex digits, giving 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 255));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String sign(String text) {
		return md5(text);
	}

	public static String urlEncode(String text) {
		// Uses form encoding, so a space becomes '+'.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	public static String encodeBase64(byte[] data, boolean urlSafe) {
		return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
	}

	/**
	 * RC4 keystream XOR: the same call encrypts and decrypts.
	 */
	public static byte[] cipher(byte[] data, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// Key bytes are masked to 0..255 and reused cyclically. An empty key makes i %
			// key.length throw ArithmeticException.
			j = (j + s[i] + (key[i % key.length] & 255)) & 255;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		// Every call starts from a freshly keyed state, so a message must pass through in one call
		// rather than in chunks. The input array is left unchanged.
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 255;
			j = (j + s[i]) & 255;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 255]);
		}
		return out;
	}

	/** Keeps the generator state in slot 0..15. */
	public static void saveRandom(int slot) {
		savedStates[slot] = randomState;
	}

	public static void restoreRandom(int slot) {
		randomState = savedStates[slot];
	}

	public static void setSeed(int seed) {
		randomState = seed;
	}

	/** Seeds the state kept in a slot; restoreRandom(slot) makes it current. */
	public static void setSeed(int seed, int slot) {
		savedStates[slot] = seed;
	}

	/** 0..n-1, from a 48-bit linear congruential generator. */
	public static int randomInt(int n) {
		// Linear congruential step, kept to 48 bits by the mask.
		randomState = (randomState * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
		// Bits 17..47 form a non-negative int. n must be non-zero, since n = 0 throws
		// ArithmeticException.
		return (int) ((randomState >>> 17) % n);
	}

	/** min..max, both included. */
	public static int randomInt(int min, int max) {
		// For example, min 3 and max 5 call randomInt(3), which gives 0..2, then add 3 to give
		// 3..5.
		return min + randomInt(max - min + 1);
	}

	/** Milliseconds since start. */
	public static int getTimeMillis() {
		// The int cast wraps after about 24.8 days of uptime.
		return (int) (System.currentTimeMillis() - startTime);
	}

	/** Seconds since the epoch. */
	public static int getTimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static ScriptValue parseJson(byte[] data) {
		return JsonParser.parseJson(data, "UTF-8");
	}

	public static ScriptValue parseXml(byte[] data) {
		return XmlParser.parseXml(data, "UTF-8");
	}

	public static String toText(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** Writes the content to a path under AdaIO's base directory. */
	public static boolean saveContent(byte[] data, String path) {
		AdaIO.setFileContent(path, data, false);
		// Success is judged by the file existing after the write.
		return AdaIO.fileIsExist(path);
	}

	/** Unzips the content into a directory under AdaIO's base directory. */
	public static boolean unzipContent(byte[] data, String dir) {
		try {
			// A fixed temporary name, overwritten by each call. Any exception returns false before
			// the delete runs.
			AdaIO.setFileContent("content.zip", data, false);
			ZipExtractor.unzipFile("content.zip", dir);
			AdaIO.deleteFile("content.zip");
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		}
	}

	public static Vector3 worldToScreen(float x, float y) {
		return worldToScreen(x, y, 0);
	}

	/**
	 * Projects through the current projection and model-view matrices to viewport pixels (y down,
	 * as Ray.unprojectRay reads them); z is the window depth 0..1. Returns a shared vector.
	 */
	public static Vector3 worldToScreen(float x, float y, float z) {
		int[] viewport = RenderQueue.getViewport();
		// Product is projection times model-view, so the model-view matrix acts on the point
		// first.
		RenderQueue.getProjectionMatrix().mult(RenderQueue.getModelViewMatrix(), projection);
		point.x = x; point.y = y; point.z = z; point.w = 1;
		projection.mult(point);
		point.scalar();
		// The viewport is read as x, y, width, height. Example: viewport (0, 0, 480, 800) and
		// normalized (0, 0, -1) give (240, 400, 0).
		return result.set(viewport[0] + (point.x + 1) * viewport[2] / 2,
				viewport[3] - viewport[1] - (point.y + 1) * viewport[3] / 2, (point.z + 1) / 2);
	}

	public static Vector3 screenToWorld(float x, float y) {
		return screenToWorld(x, y, 0);
	}

	/** The inverse of worldToScreen: pixel and window depth 0..1 to world. Returns a shared vector. */
	public static Vector3 screenToWorld(float x, float y, float depth) {
		int[] viewport = RenderQueue.getViewport();
		RenderQueue.getProjectionMatrix().mult(RenderQueue.getModelViewMatrix(), projection);
		// A singular matrix inverts to zeros, so every point then maps to zero.
		projection.invert();
		// These lines solve worldToScreen's formulas for the normalized coordinates. Example:
		// pixel (240, 400) in a 480x800 viewport gives (0, 0).
		point.x = (x - viewport[0]) * 2 / viewport[2] - 1;
		point.y = (viewport[3] - y - viewport[1]) * 2 / viewport[3] - 1;
		point.z = depth * 2 - 1;
		point.w = 1;
		projection.mult(point);
		point.scalar();
		return result.set(point.x, point.y, point.z);
	}

	/**
	 * Replaces the rotation of a model-view matrix so that it faces the viewer: towards the eye from
	 * the matrix origin when useOrigin, else parallel to the screen. withScale keeps the axis scales.
	 */
	public static void applyBillboard(Camera camera, Matrix matrix, boolean useOrigin, boolean withScale) {
		axisX.set(1, 0, 0);
		axisY.set(0, 1, 0);
		axisZ.set(0, 0, 1);
		if (useOrigin) {
			// In eye space the eye is at the origin, so the negated translation points from the
			// object to the viewer.
			axisZ.set(-matrix.m03, -matrix.m13, -matrix.m23).normalize();
			// X is world Y crossed with the new Z, and Y is then Z crossed with X, making the
			// three axes orthogonal.
			axisX.set(axisY).cross(axisZ).normalize();
			axisY.set(axisZ).cross(axisX);
		}
		// Scale must be read before the rotation columns are overwritten.
		matrix.getScale(scale);
		if (!withScale) scale.set(1, 1, 1);
		// Each axis fills one column scaled by its own factor. Translation and the bottom row are
		// left untouched.
		matrix.m00 = axisX.x * scale.x; matrix.m10 = axisX.y * scale.x; matrix.m20 = axisX.z * scale.x;
		matrix.m01 = axisY.x * scale.y; matrix.m11 = axisY.y * scale.y; matrix.m21 = axisY.z * scale.y;
		matrix.m02 = axisZ.x * scale.z; matrix.m12 = axisZ.y * scale.z; matrix.m22 = axisZ.z * scale.z;
	}

	/** Resource file name for a numeric id, e.g. 12 and ".te" give "12.te". */
	public static String buildName(int id, String extension) {
		// A negative id keeps its sign, e.g. -12 gives "-12.te".
		return id + extension;
	}

	public static String getResourcePath(int id, String extension) {
		return buildName(id, extension);
	}

	/** Direct buffer in native byte order. */
	public static ByteBuffer allocateBuffer(int size) {
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	public static ByteBuffer allocate(int size) {
		return allocateBuffer(size);
	}

	/** [0] digit count, [1] free for a prefix, then the digits of |number| as characters. */
	public static char[] toDigits(int number) {
		// Example: -45 gives [2, unset, '4', '5']; the sign is dropped and the caller fills slot
		// 1.
		String digits = String.valueOf(Math.abs(number));
		char[] chars = new char[digits.length() + 2];
		chars[0] = (char) digits.length();
		digits.getChars(0, digits.length(), chars, 2);
		return chars;
	}

	/** The decimal number in text[from, to), or -1 when a character is not a digit. */
	public static int parseNumber(String text, int from, int to) {
		// Example: "a12" from 1 to 3 gives 12, and an empty range gives 0. Values beyond the int
		// range wrap.
		int value = 0;
		for (int i = from; i < to; i++) {
			int digit = text.charAt(i) - '0';
			if (digit < 0 || digit > 9) return -1;
			value = value * 10 + digit;
		}
		return value;
	}

	/** Appends each value as a script number. */
	public static void appendValues(Drawable values, ObjVector list) {
		// Iterates up to size(), not capacity, so slots beyond the count after clear() are
		// skipped.
		for (int i = 0; i < values.size(); i++) {
			list.append(new ScriptValue(values.get(i)));
		}
	}
}
