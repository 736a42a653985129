/*
 * Mutable bundle of draw parameters with only public fields: geometry, stencil and blend settings,
 * sort keys, a UniformBlock source and a transform matrix. The constructor allocates the matrix,
 * so a new instance starts with a non-null matrix and every other reference field null.
 */
package common;

import core.Matrix;

public final class ShaderParams {
	public boolean flag;

	public float x;

	public float y;

	public Object target;

	public int func;

	public int ref;

	public boolean flipFlag;

	public UniformBlock source;

	public int mask;

	public float height;

	public float x2;

	public long sortLow;

	public float y2;

	public float depth;

	public float width;

	public Object data;

	public int passOp;

	public int failOp;

	public Object stages;

	public Matrix matrix;

	public int maskId;

	public int kind;

	public float[] floats;

	public int testMode;

	public int stencilMode;

	public String label;

	public int blendMode;

	public int cullMode;

	public int drawIndex;

	public boolean frozen;

	public int sortHigh;

	public boolean needsUpdate;

	public ShaderParams() {
		matrix = new Matrix();
	}

	/**
	 * Debug text is kind and target joined by a colon, for example "3:null".
	 */
	public String toString() {
		return kind + ":" + target;
	}
}
