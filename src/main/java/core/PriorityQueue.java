/*
 * Keeps a most-recently-used order by pulling a matched element out of the ObjQueue and re-adding
 * it at the front.
 */
package core;

/**
 * A most-recently-used list: index 0 is the latest used element.
 */
public class PriorityQueue extends ObjQueue {
	/**
	 * Moves the element equal to key (element's equals) to the front and returns it, or null.
	 */
	public Object moveToFirst(Object key) {
		int index = indexOf(key);
		// A missing key leaves the order unchanged.
		if (index < 0) return null;
		Object obj = remove(index);
		appendFirst(obj);
		return obj;
	}
}
