/*
 * Elements sit in a circular array: head is the slot of the first element, and element i is at
 * (head + i) mod length. Both ends add and remove in constant time; when the array is full, grow
 * doubles it and lays the elements out from slot 0.
 */
package core;

/**
 * A double-ended queue of objects.
 */
public class ObjQueue {
	private Object[] data = new Object[8];
	private int head;
	private int count;

	public int size() {
		return count;
	}

	public Object get(int index) {
		if (index < 0 || index >= count) throw new ArrayIndexOutOfBoundsException(index);
		return data[(head + index) % data.length];
	}

	private void grow() {
		if (count == data.length) {
			Object[] bigger = new Object[data.length * 2];
			// Copying through get unrolls the wrapped order, so head can then be reset to 0.
			for (int i = 0; i < count; i++) bigger[i] = get(i);
			data = bigger;
			head = 0;
		}
	}

	public void appendFirst(Object obj) {
		grow();
		// Steps head back one slot with wrap-around, e.g. from 0 to 7 in an eight-slot array.
		head = (head + data.length - 1) % data.length;
		data[head] = obj;
		count++;
	}

	public void appendLast(Object obj) {
		grow();
		data[(head + count) % data.length] = obj;
		count++;
	}

	public Object removeFirst() {
		// Returns null when empty, which is indistinguishable from a stored null element.
		if (count == 0) return null;
		Object obj = data[head];
		data[head] = null;
		head = (head + 1) % data.length;
		count--;
		return obj;
	}

	public Object removeLast() {
		if (count == 0) return null;
		int last = (head + count - 1) % data.length;
		Object obj = data[last];
		data[last] = null;
		count--;
		return obj;
	}

	public Object remove(int index) {
		Object obj = get(index);
		// Shifts later elements one slot toward the head, so the cost grows with the distance to
		// the end.
		for (int i = index; i < count - 1; i++) {
			data[(head + i) % data.length] = data[(head + i + 1) % data.length];
		}
		data[(head + count - 1) % data.length] = null;
		count--;
		return obj;
	}

	/**
	 * Removes the first element equal to key (element's equals) and returns it, or null.
	 */
	public Object remove(Object key) {
		int index = indexOf(key);
		return index < 0 ? null : remove(index);
	}

	int indexOf(Object key) {
		for (int i = 0; i < count; i++) {
			Object obj = get(i);
			if (obj == key || (obj != null && obj.equals(key))) return i;
		}
		return -1;
	}

	public void clear() {
		while (count > 0) removeLast();
		head = 0;
	}
}
