package math;

import core.Matrix;
import core.Vector3;
import core.Vector4;

/**
 * A Ray used in intersection tests.
 */
public final class Ray {
	/**
	 * The origin of the ray.
	 */
	public Vector3 origin = new Vector3();
	
	/**
	 * The normalized direction of the ray.
	 */
	public Vector3 direction = new Vector3(0,0,1);

    /**
     * Sets the ray from the given screen coordinates, like mouse or touch position.
     * The product of both matrices is inverted and used to unproject the near and far points.
     * 
     * @param projection
     *            Left-hand matrix of the product
     * @param modelView
     *            Right-hand matrix of the product
     * @param viewport
     *            The viewport in screen pixel coordinates (x, y, width, height)
     * @param x
     *            the x-coordinate on the screen
     * @param y
     *            the y-coordinate on the screen
     */
    public void unprojectRay(Matrix projection, Matrix modelView, int[] viewport, float x, float y) {
    	// The product is written into the shared tmpMatrixC and inverted in place, so it maps
    	// normalized device coordinates back to the ray's space.
    	projection.mult(modelView, tmpMatrixC);
    	tmpMatrixC.invert();
        // Measures y from the bottom of the viewport height, the direction in which device y
        // grows.
        float flippedY = viewport[3] - y;
		// Maps the pixel into -1..1. With viewport (0, 0, 800, 600), x = 400 gives 0 and x = 0
		// gives -1.
		scratchVec4s[0].x = (x - viewport[0]) * 2.0f / viewport[2] - 1.0f;
		scratchVec4s[0].y = (flippedY - viewport[1]) * 2.0f / viewport[3] - 1.0f;
		// Device z of -1 and +1 give the near and far points under the same pixel.
		scratchVec4s[0].z = -1.0f;
		scratchVec4s[0].w = 1.0f;
		scratchVec4s[1].x = scratchVec4s[0].x;
		scratchVec4s[1].y = scratchVec4s[0].y;
		scratchVec4s[1].z = 1.0f;
		scratchVec4s[1].w = 1.0f;
		tmpMatrixC.mult(scratchVec4s[0]);
		scratchVec4s[0].scalar();
		tmpMatrixC.mult(scratchVec4s[1]);
		scratchVec4s[1].scalar();
		// Far point minus near point gives the direction, and the near point becomes the origin.
		scratchVec4s[1].sub(scratchVec4s[0]);
		origin.set(scratchVec4s[0].x, scratchVec4s[0].y, scratchVec4s[0].z);
		direction.set(scratchVec4s[1].x, scratchVec4s[1].y, scratchVec4s[1].z);
		// The sphere test relies on direction having unit length.
		direction.normalize();
    }


	/**
	 * Intersects a sphere with this ray.
	 * @param center Center of Sphere
	 * @param radius Radius of Sphere
	 * @param intersection vector which will be set to the intersection coordinates if an intersection is present
	 * @return Number of intersection points. Only 0, 1 or 2 are possible.
	 */
	public int intersectSphere(Vector3 center, float radius, Vector3 intersection) {
		// v is origin minus center, so cp is negative inside the sphere and zero on its surface.
		Vector3 v = scratchVectors[0].set(origin).sub(center);
		float cp = v.dot(v) - radius * radius;

		// From inside or on the surface there is exactly one exit point, the larger root t =
		// sqrt(b*b - cp) - b. This form holds only for a unit direction.
		if (cp <= 0f) {
			float b = direction.dot(v);
			float t = (float) Math.sqrt(b * b - cp) - b;
			intersection.set(direction).mult(t);
			intersection.add(origin);
			return 1;
		} else {
			float b = direction.dot(v);

			// The origin is outside and the ray heads away from or beside the center, so there is
			// no hit.
			if (b >= 0) return 0;

			float disc = b * b - cp;

			if (disc < 0) return 0;
			
			// Near-tangent rays are reported as one touching point at t = -b.
			if (disc < 0.0001f) {
				intersection.set(direction).mult(-b);
				intersection.add(origin);
				return 1;
			}

			// This is the nearer root. The result says 2, but only this entry point is written.
			// Example: origin (0,0,-5), direction (0,0,1), unit sphere at 0 give b = -5, disc = 1,
			// t = 4, point (0,0,-1).
			float t = -b - (float) Math.sqrt(disc);

			intersection.set(direction).mult(t);
			intersection.add(origin);
			return 2;
		}
	}

	/**
	 * Intersects an axis-aligned box with this ray.
	 * @param center The center of the Box.
	 * @param sx the half extent of the Box along x.
	 * @param sy the half extent of the Box along y.
	 * @param sz the half extent of the Box along z.
	 * @param intersection vector which will be set to the intersection coordinates if an intersection is present
	 * @return Non zero if an intersection is present.
	 */
	public int intersectBox(Vector3 center, float sx, float sy, float sz, Vector3 intersection) {
		Vector3 v = scratchVectors[0].set(origin).sub(center);
		// The interval [tmin, tmax] lives in scratchFloats[0] and [1]. Starting tmin at 0 ignores
		// any part of the box behind the origin.
		scratchFloats[1] = Float.POSITIVE_INFINITY;
		scratchFloats[0] = 0;
		if (clipSlab(direction.x, -v.x - sx, scratchFloats) == false)
			return 0;
		if (clipSlab(-direction.x, v.x - sx, scratchFloats) == false)
			return 0;
		if (clipSlab(direction.y, -v.y - sy, scratchFloats) == false)
			return 0;
		if (clipSlab(-direction.y, v.y - sy, scratchFloats) == false)
			return 0;
		if (clipSlab(direction.z, -v.z - sz, scratchFloats) == false)
			return 0;
		if (clipSlab(-direction.z, v.z - sz, scratchFloats) == false)
			return 0;

		// With finite input, a nonzero direction always lowers tmax, so untouched bounds mean a
		// zero direction.
		if (scratchFloats[0] == 0 && scratchFloats[1] == Float.POSITIVE_INFINITY)
			return 0;
		// tmin stays 0 when the origin is inside the box, so the point is then the origin itself.
		intersection.set(direction).mult(scratchFloats[0]).add(origin);
		// Returns 1 when entry and exit coincide, such as a ray grazing an edge.
		return scratchFloats[1] > scratchFloats[0] ? 2 : 1;
	}
	
	/**
	 * Applies the half-space denom * t >= numer to tm. A positive denom raises tm[0], a negative
	 * one lowers tm[1], and zero (parallel) keeps all or nothing.
	 */
	private boolean clipSlab(float denom, float numer, float[] tm) {
		if (denom > 0) {
			float t = numer / denom;
			if (t > tm[1])
				return false;
			if (t > tm[0])
				tm[0] = t;
			return true;
		}
		if (denom < 0) {
			float t = numer / denom;
			if (t < tm[0]) {
				return false;
			}
			if (t < tm[1])
				tm[1] = t;
			return true;
		} else {
			return numer <= 0;
		}
	}

	/**
	 * Intersects a triangle given as three vertices with this ray.
	 * @param t1 The first vertex of the triangle.
	 * @param t2 The second vertex of the triangle.
	 * @param t3 The third vertex of the triangle.
	 * @param intersection vector which will be set to the intersection coordinates if an intersection is present, may be null
	 * @return True if an intersection is present.
	 */
	public boolean intersectTriangle(Vector3 t1, Vector3 t2, Vector3  t3, Vector3 intersection) {
		// Scalar triple products give det, u, v and t all scaled by det, so only one division is
		// needed.
		Vector3 v1 = scratchVectors[0].set(t2).sub(t1);
		Vector3 v2 = scratchVectors[1].set(t3).sub(t1);
		Vector3 pvec = scratchVectors[2].set(v1).cross(v2);
		Vector3 tvec = scratchVectors[3].set(origin).sub(t1);
		float det = direction.dot(pvec);

		float u, v;
		float sign = 1.0f;
		// Rays nearly parallel to the plane are rejected. The bound is absolute and det scales
		// with triangle area, so tiny triangles can fail too. A negative det is flipped so both
		// faces hit.
		if (det > 1.1920929e-07f) {
		} else if (det < -1.1920929e-07f) {
			sign = -1;
			det =  -det;
		} else {
			return false;
		}

		u = direction.dot(scratchVectors[4].set(tvec).cross(v2)) * sign;
		if (u < 0) return false;

		// cross writes into v1 here, so this line must stay after every other use of v1.
		v = direction.dot(v1.cross(tvec)) * sign;
		// u, v and u + v must each lie in [0, det], the barycentric range scaled by det.
		if (v < 0 || u + v > det) return false;

		float t = -tvec.dot(pvec) * sign;
		// Hits behind the origin are rejected, while t = 0 counts.
		if (t >= 0) {
			if (intersection != null)intersection.set(direction).mult(t / det).add(origin);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Copies the source {@link Ray}.
	 */
	public void copyFrom(Ray src) {
		direction.set(src.direction);
		origin.set(src.origin);
	}

	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Origin:");
		sb.append(origin).append(',');
		sb.append("Direction:");
		sb.append(direction);
		return sb.toString();
	}
	
	/**
	 * These are shared by all Rays, so Ray methods must not run concurrently.
	 */
	private static Vector3[] scratchVectors = new Vector3[5];
	private static Vector4[] scratchVec4s = new Vector4[2];
	static {
		for (int i = 0; i < scratchVectors.length; i++)
			scratchVectors[i] = new Vector3();
		for (int i = 0; i < scratchVec4s.length; i++)
			scratchVec4s[i] = new Vector4();
	}
	
	private static Matrix tmpMatrixA = new Matrix();
	private static Matrix tmpMatrixB = new Matrix();
	private static Matrix tmpMatrixC = new Matrix();
	private static int[] scratchInts = new int[4];
	private static float[] scratchFloats = new float[2];
}
