/*
 * Tests the core containers and maths types. ObjVector's merge sort and key removal, and
 * PriorityQueue's move to the front, are driven with Named entries whose equals takes a plain
 * String key, so both containers must call the element's equals with the key. The Matrix tests
 * trace points and arrays through translate, rotate, scale, invert and quaternion rotation. The
 * last two check name-based equality of NameIndex and element-based equality of StateKey.
 */
package core;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoreTest {
	/** An entry that matches its own name, as the cache entries match their keys. */
	private static final class Named {
		final String name;
		final int order;

		Named(String name, int order) {
			this.name = name;
			this.order = order;
		}

		@Override
		public boolean equals(Object key) {
			// Compares against the key's name string, so equals is not symmetric: a String never
			// equals a Named.
			return name.equals(key);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}

	@Test
	public void mergeSortIsStable() {
		ObjVector v = new ObjVector();
		String[] names = {"b", "a", "b", "a", "c", "a"};
		for (int i = 0; i < names.length; i++) v.append(new Named(names[i], i));
		v.mergeSort(0, v.size(), new Comparable() {
			public boolean compare(Object a, Object b) {
				// Answers true when a must go after b; equal names answer false, so a stable sort
				// keeps their input order.
				return ((Named) a).name.compareTo(((Named) b).name) > 0;
			}
		});
		// The a entries (orders 1, 3, 5), then the b entries (0, 2), then c (4), each group in its
		// input order.
		int[] expected = {1, 3, 5, 0, 2, 4};
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], ((Named) v.get(i)).order);
	}

	@Test
	public void keysMatchByElementEquals() {
		ObjVector v = new ObjVector();
		v.append(new Named("x", 0));
		v.append(new Named("y", 1));
		assertEquals(1, ((Named) v.remove("y")).order);
		assertNull(v.remove("z"));
		assertEquals(1, v.size());

		PriorityQueue q = new PriorityQueue();
		for (int i = 0; i < 3; i++) q.appendLast(new Named("k" + i, i));
		// k2 moves to index 0 and the others shift back one place, leaving k1 last.
		assertEquals(2, ((Named) q.moveToFirst("k2")).order);
		assertEquals(2, ((Named) q.get(0)).order);
		assertEquals(1, ((Named) q.get(2)).order);
		assertNull(q.moveToFirst("none"));
	}

	private static void assertPoint(Vector3 v, float x, float y, float z) {
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
	}

	@Test
	public void invertTimesMatrixIsIdentity() {
		Matrix m = new Matrix().translate(1, 2, 3).rotate(30, 1, 2, 0.5f).scale(2, 3, 4);
		// A nonzero bottom-row element makes the matrix non-affine, so invert must solve the full
		// 4x4 case.
		m.m30 = 0.1f;
		float[] a = new float[16];
		new Matrix().fromMatrix(m).invert().mult(m).toFloatArray(a, 0, false);
		// Indices 0, 5, 10 and 15 are the diagonal of the flattened 4x4 array.
		for (int i = 0; i < 16; i++) assertEquals(i % 5 == 0 ? 1 : 0, a[i], 1e-4f);
	}

	@Test
	public void transformsLikeGl() {
		// glTranslate then glRotate: the rotation applies to the point first.
		Matrix m = new Matrix().translate(1, 2, 3).rotate(90, 0, 0, 1);
		// (1, 0, 0) rotated 90 degrees about z is (0, 1, 0); adding (1, 2, 3) gives (1, 3, 3).
		assertPoint(m.transform(new Vector3(1, 0, 0)), 1, 3, 3);
		float[] a = new float[16];
		m.toFloatArray(a, 0, true);
		// With true the array is column-major, so the y translation sits at index 13 and the sine
		// of the rotation at index 1.
		assertEquals(2, a[13], 0);
		assertEquals(1, a[1], 1e-6f);
		// A quaternion from Euler degrees rotates like the same angle about its axis.
		Matrix q = new Matrix().rotate(new Quaternion().fromAngles(0, 0, 90));
		assertPoint(q.transform(new Vector3(1, 0, 0)), 0, 1, 0);
		// getRotation reads back what setRotation wrote, with the scale divided out.
		Vector3 r = new Matrix().setRotation(0.3f, -0.5f, 0.7f).scale(2, 2, 2).getRotation(new Vector3());
		assertPoint(r, 0.3f, -0.5f, 0.7f);
	}

	@Test
	public void nlerpIsNormalized() {
		// Halfway from no rotation to a half turn about z; normalizing gives z and w both the
		// square root of one half.
		Quaternion q = new Quaternion().set(0, 0, 0, 1).nlerp(new Quaternion().set(0, 0, 1, 0), 0.5f);
		assertEquals(1, q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w, 1e-6f);
		assertEquals(q.z, q.w, 1e-6f);
	}

	@Test
	public void nameIndexEqualsItsNameOrAnIndexOfThatName() {
		common.NameIndex index = new common.NameIndex("Item", "id, name");
		assertTrue(index.equals("Item"));
		// Indexes with the same name are equal whatever their column lists.
		assertTrue(index.equals(new common.NameIndex("Item", "id")));
		assertFalse(index.equals(null));
	}

	@Test
	public void stateKeysWithEqualHashesStayApart() {
		// instance 1 with particle 0 and instance 0 with particle 31 hash alike (1 * 31 + 0)
		common.StateKey a = new common.StateKey(2).push(1).push(0);
		// The hashes match, so equals must compare the pushed values themselves.
		assertNotEquals(a, new common.StateKey(2).push(0).push(31));
		assertEquals(a, new common.StateKey(2).push(1).push(0));
	}
}
