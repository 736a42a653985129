/*
 * Elements are kept at the front of an array that doubles when full. Removal shifts later elements
 * down and nulls the freed slot so that it holds no reference. mergeSort sorts a range in place
 * using core.Comparable.
 */
package core;

/**
 * A growable list of objects.
 */
public class ObjVector {
	private Object[] data;
	private int count;

	public ObjVector() {
		this(8);
	}

	public ObjVector(int capacity) {
		data = new Object[Math.max(capacity, 1)];
	}

	private void grow() {
		if (count == data.length) {
			Object[] bigger = new Object[data.length * 2];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
	}

	public int size() {
		return count;
	}

	public Object get(int index) {
		if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	public void set(int index, Object obj) {
		if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
		data[index] = obj;
	}

	public void insert(int index, Object obj) {
		grow();
		// index may equal count to append; later elements shift up one slot.
		System.arraycopy(data, index, data, index + 1, count - index);
		data[index] = obj;
		count++;
	}

	public void append(Object obj) {
		grow();
		data[count++] = obj;
	}

	public void appendLast(Object obj) {
		append(obj);
	}

	public Object remove(int index) {
		Object obj = get(index);
		System.arraycopy(data, index + 1, data, index, count - index - 1);
		data[--count] = null;
		return obj;
	}

	/**
	 * Removes the first element equal to key and returns it, or null.
	 */
	public Object remove(Object key) {
		int index = indexOf(key);
		return index < 0 ? null : remove(index);
	}

	public Object removeLast() {
		return remove(count - 1);
	}

	public Object getLast() {
		return get(count - 1);
	}

	/**
	 * Compares with the element's equals, so a key of another type may match.
	 */
	public int indexOf(Object key) {
		for (int i = 0; i < count; i++) {
			if (data[i] == key || (data[i] != null && data[i].equals(key))) return i;
		}
		return -1;
	}

	public void swap(int a, int b) {
		Object t = get(a);
		data[a] = get(b);
		data[b] = t;
	}

	public void clear() {
		// Slots are nulled so cleared objects can be collected; capacity is kept.
		for (int i = 0; i < count; i++) data[i] = null;
		count = 0;
	}

	/**
	 * Stable sort of [from, to).
	 */
	public void mergeSort(int from, int to, Comparable cmp) {
		if (to - from < 2) return;
		// A single scratch array sized to the range serves every recursion level, since each merge
		// uses only tmp[0, to - from) of its own subrange.
		Object[] tmp = new Object[to - from];
		sort(from, to, cmp, tmp);
	}

	private void sort(int from, int to, Comparable cmp, Object[] tmp) {
		if (to - from < 2) return;
		int mid = (from + to) >>> 1;
		sort(from, mid, cmp, tmp);
		sort(mid, to, cmp, tmp);
		int i = from, j = mid, k = 0;
		while (i < mid && j < to) {
			// The right element is taken only when cmp says the left one goes after it, so equal
			// elements keep their order. Example: merging [2, 5] with [2, 3] takes the left 2,
			// then the right 2, then 3, then 5.
			tmp[k++] = cmp.compare(data[i], data[j]) ? data[j++] : data[i++];
		}
		while (i < mid) tmp[k++] = data[i++];
		while (j < to) tmp[k++] = data[j++];
		// k equals to - from at this point, so the merged run replaces exactly its own range.
		System.arraycopy(tmp, 0, data, from, k);
	}
}
