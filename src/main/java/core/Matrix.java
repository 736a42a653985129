/*
 * A 4x4 transform is held in sixteen public float fields and changed in place, with each call
 * returning this so that calls chain. Builders such as fromFrustum, lookAt and setRotation
 * overwrite all or part of the matrix. rotate, scale and translate post-multiply, so the last of
 * them called acts on a vector first. Every full write goes through the private set, which takes
 * all sixteen values as arguments. Because Java evaluates every argument before set assigns any
 * field, products and transposes can write into the matrix they read from.
 */
package core;

/**
 * A 4x4 matrix as GL uses it: mRC is row R, column C, vectors are columns (v' = M v), the
 * translation is m03/m13/m23, and rotate/scale/translate post-multiply (M = M * T).
 */
public final class Matrix {
	/**
	 * Fields are public so that callers such as Checksum read and write single entries directly.
	 */
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	public Matrix() {
		loadIdentity();
	}

	public Matrix loadIdentity() {
		return set(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	/**
	 * Sets the 16 values, row by row.
	 */
	private Matrix set(float a00, float a01, float a02, float a03, float a10, float a11, float a12, float a13,
			float a20, float a21, float a22, float a23, float a30, float a31, float a32, float a33) {
		// All arguments are already evaluated when these assignments run, which is what makes
		// in-place use safe.
		m00 = a00; m01 = a01; m02 = a02; m03 = a03;
		m10 = a10; m11 = a11; m12 = a12; m13 = a13;
		m20 = a20; m21 = a21; m22 = a22; m23 = a23;
		m30 = a30; m31 = a31; m32 = a32; m33 = a33;
		return this;
	}

	/**
	 * m may be this.
	 */
	public Matrix fromMatrix(Matrix m) {
		return set(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
				m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
	}

	/**
	 * Reads 16 floats at off: column by column when columnMajor, else row by row.
	 */
	public Matrix fromArray(float[] a, int off, boolean columnMajor) {
		set(a[off], a[off + 1], a[off + 2], a[off + 3], a[off + 4], a[off + 5], a[off + 6], a[off + 7],
				a[off + 8], a[off + 9], a[off + 10], a[off + 11], a[off + 12], a[off + 13], a[off + 14], a[off + 15]);
		// Reads row by row, then transposes when the data is column-major. A column-major array's
		// translation at off+12..14 therefore lands in m03, m13 and m23.
		return columnMajor ? transposeLocal() : this;
	}

	/**
	 * Writes 16 floats at off: column by column when columnMajor (what glUniformMatrix4fv takes
	 * with transpose false), else row by row.
	 */
	public void toFloatArray(float[] a, int off, boolean columnMajor) {
		// In column-major order the translation goes to a[off+12..off+14].
		if (columnMajor) {
			a[off] = m00; a[off + 1] = m10; a[off + 2] = m20; a[off + 3] = m30;
			a[off + 4] = m01; a[off + 5] = m11; a[off + 6] = m21; a[off + 7] = m31;
			a[off + 8] = m02; a[off + 9] = m12; a[off + 10] = m22; a[off + 11] = m32;
			a[off + 12] = m03; a[off + 13] = m13; a[off + 14] = m23; a[off + 15] = m33;
		} else {
			a[off] = m00; a[off + 1] = m01; a[off + 2] = m02; a[off + 3] = m03;
			a[off + 4] = m10; a[off + 5] = m11; a[off + 6] = m12; a[off + 7] = m13;
			a[off + 8] = m20; a[off + 9] = m21; a[off + 10] = m22; a[off + 11] = m23;
			a[off + 12] = m30; a[off + 13] = m31; a[off + 14] = m32; a[off + 15] = m33;
		}
	}

	private Matrix transposeLocal() {
		// The old fields are all read as arguments before set writes any of them, so no temporary
		// copy is needed.
		return set(m00, m10, m20, m30, m01, m11, m21, m31, m02, m12, m22, m32, m03, m13, m23, m33);
	}

	/**
	 * Like glFrustum, or glOrtho when ortho is true.
	 */
	public Matrix fromFrustum(float left, float right, float bottom, float top, float near, float far, boolean ortho) {
		// Example: ortho over x 0..480 gives m00 = 2/480 and m03 = -1, mapping x = 0 to -1 and x =
		// 480 to +1.
		float w = right - left, h = top - bottom, d = far - near;
		if (ortho) {
			return set(2 / w, 0, 0, -(right + left) / w,
					0, 2 / h, 0, -(top + bottom) / h,
					0, 0, -2 / d, -(far + near) / d,
					0, 0, 0, 1);
		}
		// The bottom row (0, 0, -1, 0) makes w equal -z of the eye-space point, which gives the
		// perspective divide.
		return set(2 * near / w, 0, (right + left) / w, 0,
				0, 2 * near / h, (top + bottom) / h, 0,
				0, 0, -(far + near) / d, -2 * far * near / d,
				0, 0, -1, 0);
	}

	/**
	 * Sets this to the view matrix of gluLookAt.
	 */
	public Matrix lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
			float upX, float upY, float upZ) {
		// f is the forward direction, s = f cross up is the side axis, and u = s cross f is the
		// re-orthogonalized up. The rows are s, u and -f, and the translation is minus each row
		// dotted with the eye. New vectors are allocated on every call.
		Vector3 f = new Vector3(centerX - eyeX, centerY - eyeY, centerZ - eyeZ).normalize();
		Vector3 s = new Vector3(f).cross(new Vector3(upX, upY, upZ)).normalize();
		Vector3 u = new Vector3(s).cross(f);
		return set(s.x, s.y, s.z, -(s.x * eyeX + s.y * eyeY + s.z * eyeZ),
				u.x, u.y, u.z, -(u.x * eyeX + u.y * eyeY + u.z * eyeZ),
				-f.x, -f.y, -f.z, f.x * eyeX + f.y * eyeY + f.z * eyeZ,
				0, 0, 0, 1);
	}

	/**
	 * this = this * m.
	 */
	public Matrix mult(Matrix m) {
		// Because m is on the right, it acts on vectors before the old contents of this.
		return mult(m, this);
	}

	/**
	 * out = this * m; out may be this or m.
	 */
	public Matrix mult(Matrix m, Matrix out) {
		// Each entry is row i of this dotted with column j of m.
		return out.set(
				m00 * m.m00 + m01 * m.m10 + m02 * m.m20 + m03 * m.m30,
				m00 * m.m01 + m01 * m.m11 + m02 * m.m21 + m03 * m.m31,
				m00 * m.m02 + m01 * m.m12 + m02 * m.m22 + m03 * m.m32,
				m00 * m.m03 + m01 * m.m13 + m02 * m.m23 + m03 * m.m33,
				m10 * m.m00 + m11 * m.m10 + m12 * m.m20 + m13 * m.m30,
				m10 * m.m01 + m11 * m.m11 + m12 * m.m21 + m13 * m.m31,
				m10 * m.m02 + m11 * m.m12 + m12 * m.m22 + m13 * m.m32,
				m10 * m.m03 + m11 * m.m13 + m12 * m.m23 + m13 * m.m33,
				m20 * m.m00 + m21 * m.m10 + m22 * m.m20 + m23 * m.m30,
				m20 * m.m01 + m21 * m.m11 + m22 * m.m21 + m23 * m.m31,
				m20 * m.m02 + m21 * m.m12 + m22 * m.m22 + m23 * m.m32,
				m20 * m.m03 + m21 * m.m13 + m22 * m.m23 + m23 * m.m33,
				m30 * m.m00 + m31 * m.m10 + m32 * m.m20 + m33 * m.m30,
				m30 * m.m01 + m31 * m.m11 + m32 * m.m21 + m33 * m.m31,
				m30 * m.m02 + m31 * m.m12 + m32 * m.m22 + m33 * m.m32,
				m30 * m.m03 + m31 * m.m13 + m32 * m.m23 + m33 * m.m33);
	}

	/**
	 * Transforms a direction by the upper 3x3 part, in place.
	 */
	public Vector3 mult(Vector3 v) {
		// The translation column and bottom row are ignored, as is right for a direction. All
		// three sums are evaluated before v.set writes.
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z,
				m10 * v.x + m11 * v.y + m12 * v.z,
				m20 * v.x + m21 * v.y + m22 * v.z);
	}

	/**
	 * Transforms v by the full matrix, in place.
	 */
	public Vector4 mult(Vector4 v) {
		// Temporaries are needed because v.w must still be computed from the old x, y and z.
		float x = m00 * v.x + m01 * v.y + m02 * v.z + m03 * v.w;
		float y = m10 * v.x + m11 * v.y + m12 * v.z + m13 * v.w;
		float z = m20 * v.x + m21 * v.y + m22 * v.z + m23 * v.w;
		v.w = m30 * v.x + m31 * v.y + m32 * v.z + m33 * v.w;
		v.x = x;
		v.y = y;
		v.z = z;
		return v;
	}

	/**
	 * Transforms a point (w = 1) by the affine part, in place.
	 */
	public Vector3 transform(Vector3 v) {
		// Adds the translation after the 3x3 product; the bottom row is ignored, so there is no
		// perspective divide.
		mult(v);
		return v.set(v.x + m03, v.y + m13, v.z + m23);
	}

	public Matrix invert() {
		return invert(this);
	}

	/**
	 * out = inverse of this; out may be this. A singular matrix gives zeros.
	 */
	public Matrix invert(Matrix out) {
		// s0..s5 are the 2x2 determinants of the top two rows and c0..c5 those of the bottom two.
		// Their pairwise products expand the determinant and the adjugate.
		float s0 = m00 * m11 - m10 * m01, s1 = m00 * m12 - m10 * m02, s2 = m00 * m13 - m10 * m03;
		float s3 = m01 * m12 - m11 * m02, s4 = m01 * m13 - m11 * m03, s5 = m02 * m13 - m12 * m03;
		float c5 = m22 * m33 - m32 * m23, c4 = m21 * m33 - m31 * m23, c3 = m21 * m32 - m31 * m22;
		float c2 = m20 * m33 - m30 * m23, c1 = m20 * m32 - m30 * m22, c0 = m20 * m31 - m30 * m21;
		float det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
		// A zero determinant gives inv = 0, so the output is all zeros instead of an exception.
		float inv = det == 0 ? 0 : 1 / det;
		return out.set(
				(m11 * c5 - m12 * c4 + m13 * c3) * inv,
				(-m01 * c5 + m02 * c4 - m03 * c3) * inv,
				(m31 * s5 - m32 * s4 + m33 * s3) * inv,
				(-m21 * s5 + m22 * s4 - m23 * s3) * inv,
				(-m10 * c5 + m12 * c2 - m13 * c1) * inv,
				(m00 * c5 - m02 * c2 + m03 * c1) * inv,
				(-m30 * s5 + m32 * s2 - m33 * s1) * inv,
				(m20 * s5 - m22 * s2 + m23 * s1) * inv,
				(m10 * c4 - m11 * c2 + m13 * c0) * inv,
				(-m00 * c4 + m01 * c2 - m03 * c0) * inv,
				(m30 * s4 - m31 * s2 + m33 * s0) * inv,
				(-m20 * s4 + m21 * s2 - m23 * s0) * inv,
				(-m10 * c3 + m11 * c1 - m12 * c0) * inv,
				(m00 * c3 - m01 * c1 + m02 * c0) * inv,
				(-m30 * s3 + m31 * s1 - m32 * s0) * inv,
				(m20 * s3 - m21 * s1 + m22 * s0) * inv);
	}

	/**
	 * Like glRotatef: angle in degrees about the axis (x, y, z).
	 */
	public Matrix rotate(float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero-length axis leaves the matrix unchanged.
		if (len == 0) return this;
		x /= len;
		y /= len;
		z /= len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
		// Example: rotate(90, 0, 0, 1) gives c = 0 and s = 1, so R has rows (0, -1, 0), (1, 0, 0),
		// (0, 0, 1), turning +x into +y.
		return mult3(x * x * t + c, x * y * t - z * s, x * z * t + y * s,
				y * x * t + z * s, y * y * t + c, y * z * t - x * s,
				x * z * t - y * s, y * z * t + x * s, z * z * t + c);
	}

	public Matrix rotate(Quaternion q) {
		// The quaternion is used as given, so it should be unit length for a pure rotation.
		float x = q.x, y = q.y, z = q.z, w = q.w;
		return mult3(1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
				2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
				2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y));
	}

	/**
	 * this = this * R, R being the 3x3 matrix given row by row.
	 */
	private Matrix mult3(float r00, float r01, float r02, float r10, float r11, float r12, float r20, float r21, float r22) {
		// Only the first three columns change; the translation column passes through because R has
		// no translation.
		return set(m00 * r00 + m01 * r10 + m02 * r20, m00 * r01 + m01 * r11 + m02 * r21, m00 * r02 + m01 * r12 + m02 * r22, m03,
				m10 * r00 + m11 * r10 + m12 * r20, m10 * r01 + m11 * r11 + m12 * r21, m10 * r02 + m11 * r12 + m12 * r22, m13,
				m20 * r00 + m21 * r10 + m22 * r20, m20 * r01 + m21 * r11 + m22 * r21, m20 * r02 + m21 * r12 + m22 * r22, m23,
				m30 * r00 + m31 * r10 + m32 * r20, m30 * r01 + m31 * r11 + m32 * r21, m30 * r02 + m31 * r12 + m32 * r22, m33);
	}

	public Matrix scale(float x, float y, float z) {
		// Multiplies column k by the k-th factor, the same as post-multiplying by a diagonal
		// matrix. The translation column is unchanged.
		m00 *= x; m10 *= x; m20 *= x; m30 *= x;
		m01 *= y; m11 *= y; m21 *= y; m31 *= y;
		m02 *= z; m12 *= z; m22 *= z; m32 *= z;
		return this;
	}

	public Matrix translate(float x, float y, float z) {
		// Adds this times (x, y, z, 0) to the translation column, so the offset is in the matrix's
		// local axes. Example: after scale(2, 2, 2), translate(1, 0, 0) adds 2 to m03.
		m03 += m00 * x + m01 * y + m02 * z;
		m13 += m10 * x + m11 * y + m12 * z;
		m23 += m20 * x + m21 * y + m22 * z;
		m33 += m30 * x + m31 * y + m32 * z;
		return this;
	}

	public Matrix setTranslation(float x, float y, float z) {
		// Overwrites the translation without touching rotation or scale.
		m03 = x;
		m13 = y;
		m23 = z;
		return this;
	}

	public Vector3 getTranslation(Vector3 v) {
		return v.set(m03, m13, m23);
	}

	/**
	 * Sets the 3x3 part to the rotation by Euler angles in radians: Ry * Rz * Rx, the order
	 * Quaternion.fromAngles uses. getRotation reads them back.
	 */
	public Matrix setRotation(float rx, float ry, float rz) {
		float sx = (float) Math.sin(rx), cx = (float) Math.cos(rx);
		float sy = (float) Math.sin(ry), cy = (float) Math.cos(ry);
		float sz = (float) Math.sin(rz), cz = (float) Math.cos(rz);
		// Only the 3x3 part is written, which discards any scale there; translation and the bottom
		// row are kept.
		m00 = cy * cz; m01 = sy * sx - cy * sz * cx; m02 = cy * sz * sx + sy * cx;
		m10 = sz; m11 = cz * cx; m12 = -cz * sx;
		m20 = -sy * cz; m21 = sy * sz * cx + cy * sx; m22 = cy * cx - sy * sz * sx;
		return this;
	}

	/**
	 * Sets the 3x3 part to the rotation of the (unit) quaternion.
	 */
	public Matrix setRotation(Quaternion q) {
		float x = q.x, y = q.y, z = q.z, w = q.w;
		m00 = 1 - 2 * (y * y + z * z); m01 = 2 * (x * y - z * w); m02 = 2 * (x * z + y * w);
		m10 = 2 * (x * y + z * w); m11 = 1 - 2 * (x * x + z * z); m12 = 2 * (y * z - x * w);
		m20 = 2 * (x * z - y * w); m21 = 2 * (y * z + x * w); m22 = 1 - 2 * (x * x + y * y);
		return this;
	}

	/**
	 * The Euler angles in radians that setRotation(rx, ry, rz) takes, with the scale divided
	 * out.
	 */
	public Vector3 getRotation(Vector3 v) {
		// v is first filled with the scale and then overwritten. A zero scale is replaced by 1 to
		// avoid dividing by zero.
		getScale(v);
		float sx = v.x == 0 ? 1 : v.x, sy = v.y == 0 ? 1 : v.y, sz = v.z == 0 ? 1 : v.z;
		// m10 divided by the x scale is sin(rz) in setRotation's layout.
		float r10 = m10 / sx;
		// Near rz = ±90 degrees, rx and ry cannot be separated. m02 and m22 then give sin and cos
		// of rx + ry, which is all put into ry with rx set to 0. The clamp keeps asin defined when
		// rounding pushes the value past ±1.
		if (r10 > 0.9999f || r10 < -0.9999f) {
			return v.set(0, (float) Math.atan2(m02 / sz, m22 / sz), (float) Math.asin(Math.max(-1, Math.min(1, r10))));
		}
		// m12 is in the third column and m11 in the second, so each is divided by its own column's
		// scale.
		return v.set((float) Math.atan2(-m12 / sz, m11 / sy), (float) Math.atan2(-m20 / sx, m00 / sx),
				(float) Math.asin(r10));
	}

	/**
	 * The lengths of the first three columns.
	 */
	public Vector3 getScale(Vector3 v) {
		// A mirrored axis still reports a positive length.
		return v.set((float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20),
				(float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21),
				(float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22));
	}

	public Vector3 getScale() {
		return getScale(new Vector3());
	}
}
