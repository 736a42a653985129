package shader;

import adapter.AdaGL;

import common.RenderBatch;
import common.RenderStage;

import engine.ShaderManager;

public class FlowLightShader extends BaseShader {
	public FlowLightShader() {
		ShaderManager.loadShaderGroup(3);
		ShaderManager.loadShaderGroup(1);
	}

	// 绘制GeometryMask，已绘制时返回true
	private boolean drawGeometryMask(AdaGL gl, RenderBatch r) {
		RenderStage s = r.material;
		final String texPath = s.name;

		// 不需要渲染透明或者当前属于透明批次
		if (s.translucent || gl.getColor()[3] < 1.0f || r.maskTexture == 0 || !(s.spreadX > 0.0f)) {
			return false;
		}

		if (!s.geometry && texPath.indexOf("_mask") < 0)
			return false;

		super.draw(gl, r);
		useProgram(gl, getProgram(gl, "geometry_mask_a", r));

		gl.setBlendMode(1);
		drawBatch(gl, r);

		return true;
	}

	@Override
	public void draw(AdaGL gl, RenderBatch r)
	{
		final String name = r.material.name;
		// This runs before the mask check. A cleared flow-light batch then hits maskTexture == 0
		// there and gets only the base draw. The cleared fields stay on the batch.
		if (r.maskTexture != 0 && r.blurTexture != 0) {
			// 流光批次：清零遮罩与模糊纹理
			if (name.indexOf("_flowlight") >= 0) {
				r.maskTexture = 0;
				r.blurTexture = 0;
			}
		}

		// This is only the fallback, because the mask path calls super.draw itself.
		if (!drawGeometryMask(gl, r)) {
			super.draw(gl, r);
		}
	}

	@Override
	public int getRenderOrder() {
		return 13;
	}
	
}
