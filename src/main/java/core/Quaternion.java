/*
 * Holds a rotation quaternion that starts as identity (w = 1); fromAngles and nlerp both write
 * through set and return this for chaining.
 */
package core;

public final class Quaternion {
	public float x, y, z, w = 1;

	public Quaternion set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public Quaternion set(Quaternion q) {
		return set(q.x, q.y, q.z, q.w);
	}

	/**
	 * Euler angles in degrees, applied as Matrix.rotate(y) then rotate(z) then rotate(x) would
	 * (q = qy * qz * qx), the order Matrix.setRotation uses.
	 */
	public Quaternion fromAngles(float ax, float ay, float az) {
		// Each angle is halved because quaternion components use the sine and cosine of half the
		// rotation.
		double hx = Math.toRadians(ax) / 2, hy = Math.toRadians(ay) / 2, hz = Math.toRadians(az) / 2;
		float sx = (float) Math.sin(hx), cx = (float) Math.cos(hx);
		float sy = (float) Math.sin(hy), cy = (float) Math.cos(hy);
		float sz = (float) Math.sin(hz), cz = (float) Math.cos(hz);
		float cycz = cy * cz, sysz = sy * sz, cysz = cy * sz, sycz = sy * cz;
		return set(cycz * sx + sysz * cx, sycz * cx + cysz * sx, cysz * cx - sycz * sx, cycz * cx - sysz * sx);
	}

	/**
	 * Normalized linear interpolation from this toward q by t, along the shorter arc.
	 */
	public Quaternion nlerp(Quaternion q, float t) {
		float s = 1 - t;
		// A negative dot product means q lies on the far hemisphere; negating its weight blends
		// toward -q, the same rotation, along the shorter arc.
		float u = (x * q.x + y * q.y + z * q.z + w * q.w) < 0 ? -t : t;
		set(s * x + u * q.x, s * y + u * q.y, s * z + u * q.z, s * w + u * q.w);
		float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		// A zero length is left undivided.
		if (len > 0) set(x / len, y / len, z / len, w / len);
		return this;
	}
}
