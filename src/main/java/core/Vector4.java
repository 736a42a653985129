/*
 * Mutable four-float vector whose operations change it in place and return it; after scalar, w
 * keeps its old value.
 */
package core;

public final class Vector4 {
	public float x, y, z, w;

	public Vector4 sub(Vector4 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		w -= v.w;
		return this;
	}

	/**
	 * Divides x, y and z by w (perspective divide).
	 */
	public Vector4 scalar() {
		x /= w;
		y /= w;
		z /= w;
		return this;
	}
}
