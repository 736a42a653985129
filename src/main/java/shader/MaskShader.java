/*
 * Draws a batch either as a base pass with a geometry-mask pass blended over it, or as the base
 * pass alone, after loading shader groups 3, 1 and 2.
 */
package shader;

import adapter.AdaGL;

import common.RenderBatch;
import common.RenderStage;

import engine.ShaderManager;

public class MaskShader extends BaseShader {
	public MaskShader() {
		ShaderManager.loadShaderGroup(3);
		ShaderManager.loadShaderGroup(1);
		ShaderManager.loadShaderGroup(2);
	}

	// 绘制GeometryMask，已绘制时返回true
	private boolean drawGeometryMask(AdaGL gl, RenderBatch r) {
		RenderStage s = r.material;
		final String texPath = s.name;

		// 不需要渲染透明或者当前属于透明批次
		if (s.translucent || gl.getColor()[3] < 1.0f || r.maskTexture == 0 || !(s.spreadX > 0.0f)) {
			return false;
		}

		// Past the opacity checks, the material must still be flagged as geometry or have "_mask"
		// in its name.
		if (!s.geometry && texPath.indexOf("_mask") < 0)
			return false;

		// The base pass draws first, so the mask program with blend mode 1 lands on top of it.
		super.draw(gl, r);
		useProgram(gl, getProgram(gl, "geometry_mask_a", r));

		gl.setBlendMode(1);
		drawBatch(gl, r);

		return true;
	}

	@Override
	public void draw(AdaGL gl, RenderBatch r)
	{
		// A false result means nothing was drawn yet, so the base draw runs exactly once either
		// way.
		if (!drawGeometryMask(gl, r)) {
			super.draw(gl, r);
		}
	}

	@Override
	public int getRenderOrder() {
		return 15;
	}
}
