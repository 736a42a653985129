/*
 * Mutable three-float vector: arithmetic overwrites its own fields, so copy with new Vector3(v)
 * first when the original is still needed.
 */
package core;

/**
 * Mutators change this vector in place and return it for chaining.
 */
public final class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3(Vector3 v) {
		set(v);
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public Vector3 add(Vector3 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public Vector3 sub(Vector3 v) {
		return set(x - v.x, y - v.y, z - v.z);
	}

	public Vector3 mult(float s) {
		return set(x * s, y * s, z * s);
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * this = this x v.
	 */
	public Vector3 cross(Vector3 v) {
		// All three results are computed from the old components before set writes any, so v may
		// be this vector itself.
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public Vector3 normalize() {
		float sql = x * x + y * y + z * z;
		// Unit and zero vectors are returned unchanged, which avoids dividing by zero.
		if (sql == 1f || sql == 0f) return this;
		// Example: (3,4,0) has sql 25 and is scaled by 0.2 to (0.6,0.8,0).
		return mult((float) (1.0 / Math.sqrt(sql)));
	}

	@Override
	public String toString() {
		return "[" + x + "," + y + "," + z + "]";
	}
}
