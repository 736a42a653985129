package core;

/**
 * Order used by ObjVector.mergeSort.
 */
public interface Comparable {
	/**
	 * Returns true when a goes after b.
	 */
	boolean compare(Object a, Object b);
}
