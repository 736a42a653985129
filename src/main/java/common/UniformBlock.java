/*
 * Holds nine four-float uniform slots and three matrices, each with a set mark. applyTo pushes
 * only the marked entries to AdaGL. setUniform and setMatrix set the marks, resetFlags clears them
 * all, and copyFrom takes both values and marks from another block.
 */
package common;

import adapter.AdaGL;

import core.Matrix;

public final class UniformBlock {

	public void resetFlags() {
		for (int i = 0; i < uniforms.length; i++) {
			uniforms[i][4] = 0.0f;
		}
		for (int j = 0; j < dirty.length; j++) {
			dirty[j] = false;
		}
	}

	// Element 4 marks the uniform as set.
	public void setUniform(int slot, float x, float y, float z, float w) {
		float[] u = uniforms[slot];
		u[0] = x;
		u[1] = y;
		u[2] = z;
		u[3] = w;
		u[4] = 1.0f;
	}

	public void setMatrix(int index, Matrix value) {
		matrices[index].fromMatrix(value);
		dirty[index] = true;
	}

	public void applyTo(AdaGL gl) {
		for (int i = 0; i < uniforms.length; i++) {
			float[] u = uniforms[i];
			// Only slots set since the last resetFlags are sent; the array passed still carries
			// the mark as its fifth element.
			if (u[4] > 0.0f) {
				gl.setUniArg(i, u);
			}
		}
		for (int j = 0; j < matrices.length; j++) {
			if (dirty[j]) {
				gl.setUniMat(j, matrices[j]);
			}
		}
	}

	public void copyFrom(UniformBlock source) {
		for (int i = 0; i < uniforms.length; i++) {
			// All five elements are copied, so each slot's set mark comes along with its values.
			for (int j = 0; j < 5; j++) {
				uniforms[i][j] = source.uniforms[i][j];
			}
		}
		for (int k = 0; k < matrices.length; k++) {
			matrices[k].fromMatrix(source.matrices[k]);
			dirty[k] = source.dirty[k];
		}
	}

	private float[][] uniforms;

	private boolean[] dirty;

	private Matrix[] matrices;

	public UniformBlock() {
		uniforms = new float[9][5];
		matrices = new Matrix[3];
		dirty = new boolean[3];
		for (int i = 0; i < matrices.length; i++) {
			matrices[i] = new Matrix();
			dirty[i] = false;
		}
	}
}
