package common;

import core.Matrix;

/**
 * Mutable field holder. Only matrix is allocated here; every other reference starts null.
 */
public final class ShaderParams {
	public boolean ready;

	public float speed;

	public float timeLeft;

	public Object owner;

	public int version;

	public int frameCount;

	public boolean looping;

	public UniformBlock source;

	public int order;

	public int height;

	public float offset;

	public long stamp;

	public float duration;

	public float progress;

	public int width;

	public Object context;

	public int frameIndex;

	public int mode;

	public Object extra;

	public Matrix matrix;

	public int slot;

	public int kind;

	public float[] floats;

	public float weight;

	public int startIndex;

	public String label;

	public float scale;

	public int layer;

	public int cursor;

	public boolean active;

	public int endIndex;

	public boolean dirty;

	public ShaderParams() {
		matrix = new Matrix();
	}

	/**
	 * Debug text is kind and extra joined by a colon, for example "3:null".
	 */
	public String toString() {
		return kind + ":" + extra;
	}
}
