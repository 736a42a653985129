/*
 * Builds six clipping planes from a combined view-projection matrix and tests spheres and
 * axis-aligned boxes against them. extractPlanes must run first, and again whenever the matrix
 * changes, because both tests read only the stored planes. A point counts as inside a plane when
 * normal·p plus distance is not negative.
 */
package math;

import core.Matrix;
import core.Vector3;

public final class Frustum {
	/**
	 * Plane i is normal·p + distance = 0; after normalizePlane the normal has unit length, so that
	 * sum is a true signed distance.
	 */
	private Vector3[] planeNormals = new Vector3[6];
	private float[] planeDistances = new float[6];
	/**
	 * Reused by intersectsBox for every corner so a test allocates nothing.
	 */
	private Vector3 tmpVector = new Vector3();
	
	public Frustum() {
		for (int i = 0; i < 6; i++)
			planeNormals[i] = new Vector3();
	}
	
	private void normalizePlane(int side) {
		Vector3 normal = planeNormals[side];
		// Scaling normal and distance by the same factor keeps the plane unchanged; a zero-length
		// normal gives non-finite values here.
		float invLen = (float)(1.0 / Math.sqrt(normal.x * normal.x + normal.y * normal.y + normal.z * normal.z));
		normal.x *= invLen;
		normal.y *= invLen;
		normal.z *= invLen;
		planeDistances[side] *= invLen;
	}
	
	// Each plane is the fourth matrix row plus or minus one of the other rows.
	public void extractPlanes(Matrix viewProjectionMatrix) {
		// Planes 0 and 1 combine row 3 with row 2, planes 2 and 3 with row 0, planes 4 and 5 with
		// row 1.
		planeNormals[0].x = viewProjectionMatrix.m30 + viewProjectionMatrix.m20;
        planeNormals[0].y = viewProjectionMatrix.m31 + viewProjectionMatrix.m21;
        planeNormals[0].z = viewProjectionMatrix.m32 + viewProjectionMatrix.m22;
        planeDistances[0] = viewProjectionMatrix.m33 + viewProjectionMatrix.m23;
        normalizePlane(0);
        planeNormals[1].x = viewProjectionMatrix.m30 - viewProjectionMatrix.m20;
        planeNormals[1].y = viewProjectionMatrix.m31 - viewProjectionMatrix.m21;
        planeNormals[1].z = viewProjectionMatrix.m32 - viewProjectionMatrix.m22;
        planeDistances[1] = viewProjectionMatrix.m33 - viewProjectionMatrix.m23;
        normalizePlane(1);
        planeNormals[2].x = viewProjectionMatrix.m30 + viewProjectionMatrix.m00;
        planeNormals[2].y = viewProjectionMatrix.m31 + viewProjectionMatrix.m01;
        planeNormals[2].z = viewProjectionMatrix.m32 + viewProjectionMatrix.m02;
        planeDistances[2] = viewProjectionMatrix.m33 + viewProjectionMatrix.m03;
        normalizePlane(2);
        planeNormals[3].x = viewProjectionMatrix.m30 - viewProjectionMatrix.m00;
        planeNormals[3].y = viewProjectionMatrix.m31 - viewProjectionMatrix.m01;
        planeNormals[3].z = viewProjectionMatrix.m32 - viewProjectionMatrix.m02;
        planeDistances[3] = viewProjectionMatrix.m33 - viewProjectionMatrix.m03;
        normalizePlane(3);
        planeNormals[4].x = viewProjectionMatrix.m30 - viewProjectionMatrix.m10;
        planeNormals[4].y = viewProjectionMatrix.m31 - viewProjectionMatrix.m11;
        planeNormals[4].z = viewProjectionMatrix.m32 - viewProjectionMatrix.m12;
        planeDistances[4] = viewProjectionMatrix.m33 - viewProjectionMatrix.m13;
        normalizePlane(4);
        planeNormals[5].x = viewProjectionMatrix.m30 + viewProjectionMatrix.m10;
        planeNormals[5].y = viewProjectionMatrix.m31 + viewProjectionMatrix.m11;
        planeNormals[5].z = viewProjectionMatrix.m32 + viewProjectionMatrix.m12;
        planeDistances[5] = viewProjectionMatrix.m33 + viewProjectionMatrix.m13;
        normalizePlane(5);
	}

	public boolean intersectsSphere(Vector3 position, float radius) {
		for (int i = 0; i < 6; i++) {
			float distance = planeNormals[i].dot(position) + planeDistances[i]; 
			// Example: normal (0,0,1), distance -5, center at z 3, radius 1 gives -2, below -1, so
			// the sphere is wholly behind and rejected; exactly -radius is kept.
			if (distance < -radius) return false;
		}
		return true;
	}

	// The box is outside as soon as all eight corners lie behind one plane.
	public boolean intersectsBox(Vector3 position, Vector3 halfSize) {
		// p and n hold the maximum and minimum coordinates; mixing them gives the eight corners.
		float px = position.x + halfSize.x;
		float py = position.y + halfSize.y;
		float pz = position.z + halfSize.z;
		float nx = position.x - halfSize.x;
		float ny = position.y - halfSize.y;
		float nz = position.z - halfSize.z;
		Vector3 corner = tmpVector;
		for (int i = 0; i < 6; i += 1) {
			corner.set(px, py, pz);
			// One corner strictly in front keeps this plane from rejecting; a corner exactly on
			// the plane counts as behind.
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(px, py, nz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(px, ny, pz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(px, ny, nz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(nx, py, pz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(nx, py, nz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(nx, ny, pz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			corner.set(nx, ny, nz);
			if ((planeNormals[i].dot(corner) + planeDistances[i]) > 0) continue;
			return false;
		}
		// A box behind no single plane is reported as intersecting, even when it lies outside near
		// a frustum edge.
		return true;
	}
}
