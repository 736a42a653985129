package math;

import common.ScriptValue;
import core.Matrix;
import core.ObjVector;
import core.Vector3;
import drawable.Composite;
import shader.BaseShader;

/**
 * A camera with eye, target, up vector and projection settings.
 */
public final class Camera {
	/**
	 * For perspective cameras, this represents the camera field of view, in
	 * degrees. A value of 0 or less selects an orthographic projection.
	 */
	public float fov;
	
	/**
	 * Roll angle around the view axis, in degrees.
	 */
	public float roll;
	
	/**
	 * Near clip.
	 */
	public float near;
	
	/**
	 * Far clip.
	 */
	public float far;
	
	// User-defined stuff that is propagated through the camera.
	private float[] params = new float[3];
	
	/**
	 * Multiplies fov only in the perspective branch. The orthographic branch ignores it.
	 */
	private float zoom = 1.0f;
	
	private Vector3 eye = new Vector3();
	private Vector3 target = new Vector3();
	private Vector3 up = new Vector3();
	
	/**
	 * Holds sin(fov * zoom / 2) / 1000 and is recomputed only by setZoom. It stays 0 until the
	 * first call and does not follow setFov. Example: 90 degrees at zoom 1 gives about 0.000707.
	 */
	private float detailScale = 0.0f;
	
	/**
	 * These are shared by all cameras, so setRoll must not run concurrently.
	 */
	private static Matrix tmpMatrix = new Matrix();
	private static Vector3 tmpVector = new Vector3();
	
	/**
	 * Pads the vector with new ScriptValues up to slot, so importFrom also grows a short input
	 * array.
	 */
	private ScriptValue slotAt(ObjVector vector, int slot) {
		while (vector.size() <= slot) vector.append(new ScriptValue());
		return (ScriptValue) vector.get(slot);
	}
	
	private void computeDetailScale(float fovInDeg) {
		detailScale = (float) Math.sin(Math.toRadians(fovInDeg / 2.0f)) / 1000.0f;
	}
	
	public float getDetailScale() { return detailScale; }
	
	/**
	 * Gets one of three user-defined float parameters.
	 */
	public float getParam(int i) { return params[i]; }
	
	/**
	 * Writes the fields of this camera into the provided vector.
	 */
	public ObjVector exportTo(ObjVector vector) {
		// Layout is 0 fov, 1-2 near and far, 3-5 eye, 6-8 target, 9 roll, 10-12 params. importFrom
		// reads the same slots.
		slotAt(vector, 0).setDecimal(fov);
		slotAt(vector, 1).setDecimal(near);
		slotAt(vector, 2).setDecimal(far);
		slotAt(vector, 3).setDecimal(eye.x);
		slotAt(vector, 4).setDecimal(eye.y);
		slotAt(vector, 5).setDecimal(eye.z);
		slotAt(vector, 6).setDecimal(target.x);
		slotAt(vector, 7).setDecimal(target.y);
		slotAt(vector, 8).setDecimal(target.z);
		slotAt(vector, 9).setDecimal(roll);
		for (int i = 0; i < params.length; i++) {
			slotAt(vector, 10+i).setDecimal(params[i]);
		}
		return vector;
	}
	
	/**
	 * Sets the fields of this camera from the provided vector.
	 */
	public Camera importFrom(ScriptValue camera) {
		ObjVector vector = camera.getArray();
		// Eye and target are set first because setRoll derives up from their direction.
		setEyeAndTarget(slotAt(vector, 3).toFloat(), slotAt(vector, 4).toFloat(), slotAt(vector, 5).toFloat(), slotAt(vector, 6).toFloat(), slotAt(vector, 7).toFloat(), slotAt(vector, 8).toFloat());
		setFov(slotAt(vector, 0).toFloat());
		setRoll(slotAt(vector, 9).toFloat());
		setNearFar(slotAt(vector, 1).toFloat(), slotAt(vector, 2).toFloat());
		for (int i = 0; i < params.length; i++) {
			setParam(i, slotAt(vector, 10+i).toFloat());
		}
		return this;
	}
	
	
	/**
	 * Poses this camera from the given composite at its current frame.
	 */
	public Camera applyTo(Composite composite, boolean loop) {
		composite.getTemplate().computePose(this, composite.frameIndex, composite.frameTime, loop);
		return this;
	}
	
	/**
	 * Poses this camera from the animation looked up by name.
	 */
	public Camera applyNamed(String compositeName, int frameIndex, int frameTime, boolean loop) {
		engine.Composite.acquire(compositeName).computePose(this, frameIndex, frameTime, loop);
		return this;
	}
	
	/**
	 * Sets the vertical field of view for a perspective camera. The
	 * value is in degrees. A value of 0 or less gives an orthographic
	 * projection.
	 */
	public void setFov(float fov) { this.fov = fov; }
	
	/**
	 * Sets the near and far clip planes, respectively.
	 */
	public void setNearFar(float near, float far) {
		this.near = near;
		this.far = far;
	}
	
	/**
	 * Sets the eye and target positions for this camera.
	 */
	public void setEyeAndTarget(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ) {
		eye.set(eyeX, eyeY, eyeZ);
		target.set(targetX, targetY, targetZ);
	}
	
	
	/**
	 * Sets user-defined parameters.
	 */
	public void setParam(int i, float param) { params[i] = param; }
	
	/**
	 * Computes the projection and view matrices for this camera,
	 * given a frame buffer width and height.
	 */
	public void computeMatrices(Matrix projection, Matrix view, float width, float height) {
		float fov = this.fov;
		if (fov > 0) {
			// Example: fov 90, zoom 1 and near 10 give top 10. At 1920x1080, right is about 17.78.
			float top = near * (float) Math.tan(Math.toRadians(fov * zoom / 2.0f));
			float right = width / height * top;
			projection.fromFrustum(-right, right, -top, top, near, far, false);
		}
		else {
			// Orthographic extents are half the given width and height, independent of near and
			// zoom.
			float top = height * 0.5f;
			float right = width * 0.5f;
			projection.fromFrustum(-right, right, -top, top, near, far, true);
		}
		view.lookAt(eye.x, eye.y, eye.z, 
			target.x, target.y, target.z,
			up.x, up.y, up.z);
	}
	
	/**
	 * Sets the state from another camera.
	 */
	public void copyFrom(Camera c) {
		// roll itself is not copied, but up, which was derived from it, is.
		for (int i = 0; i < params.length; i ++) {
			params[i] = c.params[i];
		}
		detailScale = c.detailScale;
		zoom = c.zoom;
		eye.set(c.eye);
		target.set(c.target);
		up.set(c.up);
		fov = c.fov;
		near = c.near;
		far = c.far;
	}

	public Vector3 getEye() {
		return eye;
	}
	
	public void setZoom(float zoom) {
		this.zoom = zoom;
		computeDetailScale(fov * zoom);
	}

	public void applyEyeToShader() {
		BaseShader.setEyePosition(eye.x, eye.y, eye.z);
	}

	public void setRoll(float roll) {
		// up changes only here, so moving eye or target later keeps the old up.
		this.roll = roll;
		tmpMatrix.loadIdentity();
		tmpVector.set(target).sub(eye);
		// Only the heading in the xz plane is used, and the pitch of target minus eye is ignored.
		// Example: looking along -z gives atan2(-1, 0) = -90, so there is no turn.
		tmpMatrix.rotate((float)Math.toDegrees(Math.atan2(tmpVector.z, tmpVector.x))+90, 0, 1, 0);
		tmpMatrix.rotate(roll, 0,0,1);
		up.set(0,1,0);
		tmpMatrix.transform(up);
		up.normalize();
	}
	
	/**
	 * zoom, roll, params and detailScale keep their values.
	 */
	public void reset() {
		eye.set(0,0,10);
		target.set(0,0,0);
		up.set(0,1,0);
		fov = 35.0f;
		near = 10.0f;
		far = 10000.0f;		
	}

	public Camera() {
		reset();
	}
	
	public ObjVector toVector() { return exportTo(new ObjVector()); }
}
