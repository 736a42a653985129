/*
 * Ints are stored in an array that doubles when full and never shrinks. clear only resets the
 * count, so the storage is reused.
 */
package common;

/**
 * A growable list of ints: the frame records and bound records that drawables return.
 */
public final class Drawable {

	private int[] values;

	private int count;

	public Drawable() {
		this(16);
	}

	public Drawable(int capacity) {
		// There is at least one slot, so doubling in add always grows the array.
		values = new int[Math.max(capacity, 1)];
	}

	public void add(int value) {
		if (count == values.length) {
			values = java.util.Arrays.copyOf(values, count * 2);
		}
		values[count++] = value;
	}

	public int get(int index) {
		return values[index];
	}

	public void set(int index, int value) {
		values[index] = value;
	}

	public int size() {
		return count;
	}

	public void clear() {
		count = 0;
	}

	/**
	 * A bounds record: [0] 1 for a sphere, else a box; [1..3] centre; [4] radius or [4..6] extents.
	 */
	public float getBoundValue(int index) {
		// Values are stored as ints, so bound coordinates and radii come back as whole numbers.
		return values[index];
	}
}
