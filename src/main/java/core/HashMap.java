/*
 * Every call delegates to a java.util.HashMap, so keys use their own hashCode and equals, and a
 * null key is allowed.
 */
package core;

/**
 * A hash map with Object keys.
 */
public class HashMap {
	private final java.util.HashMap<Object, Object> map;

	public HashMap() {
		map = new java.util.HashMap<Object, Object>();
	}

	public HashMap(int capacity) {
		map = new java.util.HashMap<Object, Object>(capacity);
	}

	/**
	 * Returns null both for a missing key and for a key mapped to null; containsKey tells the two
	 * apart.
	 */
	public Object get(Object key) {
		return map.get(key);
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public void clear() {
		map.clear();
	}

	public int size() {
		return map.size();
	}

	/**
	 * Iterates the live key set. Changing the map during iteration makes next throw
	 * ConcurrentModificationException.
	 */
	public Iterator keys() {
		return new Iterator(map.keySet().iterator());
	}

	public Iterator values() {
		return new Iterator(map.values().iterator());
	}

	public static class Iterator {
		private final java.util.Iterator<Object> it;

		Iterator(java.util.Iterator<Object> it) {
			this.it = it;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Object next() {
			return it.next();
		}
	}
}
