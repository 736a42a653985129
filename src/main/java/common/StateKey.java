/*
 * Fixed-capacity stack of int hashes used as a composite map key. Equality compares size and
 * values, and hashCode folds the values with factor 31, caching the result until the next change.
 * A static pool of 64 keys, each of capacity 16, is handed out in turn by acquire, so the same key
 * comes back after 64 more calls.
 */
package common;

public final class StateKey {
	public StateKey push(int hash) {
		// Capacity is fixed by the constructor; a push past it throws
		// ArrayIndexOutOfBoundsException.
		values[size++] = hash;
		cachedHash = 0;
		return this;
	}

	public StateKey copyFrom(StateKey source) {
		for (int i = 0; i < source.size; i++) {
			values[i] = source.values[i];
		}
		size = source.size;
		cachedHash = source.cachedHash;
		return this;
	}

	public void pushHash(String text, int variant, int layer) {
		// Folds three inputs into one value, (textHash * 31 + variant) * 31 + layer, and pushes
		// it.
		int base = text.hashCode() * 31 + variant;
		base = base * 31 + layer;
		cachedHash = 0;
		values[size++] = base;
	}

	private static int nextIndex;

	// Hands out the pooled keys in round-robin order.
	static public StateKey acquire() {
		int num = nextIndex++;
		if (nextIndex == pool.length) {
			nextIndex = 0;
		}
		return pool[num];
	}

	/**
	 * Returns the top value; size must be at least 1.
	 */
	public int peek() {
		return values[size - 1];
	}

	public void pop() {
		cachedHash = 0;
		size--;
	}

	public StateKey reset() {
		size = 0;
		cachedHash = 0;
		return this;
	}

	private static StateKey[] pool;

	private int[] values;

	private int cachedHash;

	private int size;

	public StateKey(int cap) {
		values = new int[cap];
		size = 0;
	}

	public StateKey(StateKey source) {
		values = new int[source.values.length];
		copyFrom(source);
	}

	/**
	 * Keys with equal size and equal values count as equal.
	 */
	public boolean equals(Object obj) {
		StateKey key = (StateKey)obj;
		if (size != key.size) {
			return false;
		}
		for (int i = 0; i < size; i++) {
			if (values[i] != key.values[i]) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		// Zero means not yet computed, so a key whose fold is zero recomputes on every call.
		if (cachedHash == 0) {
			for (int i = 0; i < size; i++) {
				cachedHash = cachedHash * 31 + values[i];
			}
		}
		return cachedHash;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("[");
		for (int i = 0; i < size; i++) {
			buf.append(values[i]);
			if (i < size - 1) {
				buf.append(',');
			}
		}
		return buf.append(']').toString();
	}

	static {
		pool = new StateKey[64];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new StateKey(16);
		}
		engine.MemoryBudget.reserve(64 * pool.length);
	}
}
