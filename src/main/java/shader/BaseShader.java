/*
 * Issues every draw call of the renderer: each draw method picks a program, binds textures to
 * units 0 to 3 and buffers to the fixed attribute locations, sets the uniforms its batch kind
 * needs and counts the call. selectProgram asks ShaderManager for the current name plus variant
 * bits, while usePinnedOrSelect consumes pinnedProgram once. All state is static, so every shader
 * instance shares the pin, the counter and the eye position.
 */
package shader;

import adapter.AdaGL;

import common.RenderBatch;

import core.ObjVector;

import engine.ShaderManager;

/**
 * Draws RenderBatch contents through the program that ShaderManager compiles. The program is
 * the current shader name (or "standard") with variant bits taken from the batch; a program
 * chosen with useProgram holds for the next draw only.
 */
public class BaseShader {
	/**
	 * {attribute, location} pairs bound before each program is linked.
	 */
	public static String[][] attributes = new String[][] { { "att_Position", "0" }, { "att_TexCoord", "1" },
			{ "att_Normal", "2" }, { "att_Color", "3" }, { "att_Weight", "4" } };

	/**
	 * Program pinned by useProgram for the next draw; 0 selects by name. Reset at every paint.
	 */
	public static int pinnedProgram;

	/**
	 * Draw calls issued, shown by the debug overlay.
	 */
	public static int counter;

	/**
	 * x, y and z come from setEyePosition; bindMesh overwrites w with each mesh's time so all four
	 * go up as one uniform.
	 */
	private static float[] eye = new float[4];

	private static final int ATT_POSITION = 0;
	private static final int ATT_TEXCOORD = 1;
	private static final int ATT_NORMAL = 2;
	private static final int ATT_COLOR = 3;
	private static final int ATT_WEIGHT = 4;

	public static void init() {
		pinnedProgram = 0;
		counter = 0;
	}

	public static void setEyePosition(float x, float y, float z) {
		eye[0] = x;
		eye[1] = y;
		eye[2] = z;
	}

	/**
	 * Activating a shader drops any pin, so the next draw selects by name.
	 */
	public void activate() {
		pinnedProgram = 0;
	}

	public int getRenderOrder() {
		return 0;
	}

	/**
	 * Variant bits: 8 skeleton (bone matrices), 4 alpha (translucent colour or stage), 1 mask
	 * (second texture).
	 */
	public int getProgram(AdaGL gl, String name, RenderBatch r) {
		// Example: a translucent skinned mesh with a mask texture gives 8 | 4 | 1 = 13; an opaque
		// unskinned one without a mask gives 0.
		int variant = 0;
		if (r.material != null && r.boneCount > 0)
			variant |= 8;
		// The current colour's alpha counts even without a material, so half-transparent quads and
		// text also get the alpha variant.
		if (gl.getColor()[3] < 1.0F || (r.material != null && r.material.translucent))
			variant |= 4;
		if (r.maskTexture != 0)
			variant |= 1;
		return ShaderManager.compileProgram(gl, name, variant);
	}

	public void useProgram(AdaGL gl, int program) {
		gl.setProgram(program);
		pinnedProgram = program;
	}

	// Mesh part
	public void draw(AdaGL gl, RenderBatch r) {
		drawBatch(gl, r);
	}

	// Particle batches: 24-float header plus 8 floats per particle in particleData
	public void draw(AdaGL gl, ObjVector batches) {
		// Each batch selects its own program, since its variant bits may differ; a pin is not
		// honoured here.
		for (int i = 0; i < batches.size(); ++i) {
			RenderBatch r = (RenderBatch) batches.get(i);
			selectProgram(gl, r);
			bindTextures(gl, r);
			int pg = gl.getProgram();
			gl.uniformMatrix4fv(gl.getUniformLocation(pg, "uni_Emitter"), 1, false, r.matrices, 0);
			// The count is in vec4s: the 24 header floats make 6 and each particle's 8 floats make
			// 2, so 10 particles send 26.
			gl.uniform4fv(gl.getUniformLocation(pg, "uni_Particles"), 6 + r.particleCount * 2, r.particleData, 0);
			gl.uniform1fv(gl.getUniformLocation(pg, "uni_Frames"), r.particleCount, r.frames, 0);
			gl.uniform4f(gl.getUniformLocation(pg, "uni_Mode"), r.shapeType, r.spawnMode, 0, 0);
			// Each particle takes 6 vertices, read 4 floats at a time from vertexBuffer.
			attribute(gl, r.vertexBuffer, ATT_POSITION, 4, 16, 0);
			gl.drawArrays(AdaGL.AGL_TRIANGLES, 0, r.particleCount * 6);
			++counter;
		}
	}

	/**
	 * Draws with the program already chosen: mesh parts (indexed), quad batches (quad records as
	 * a uniform array) or text (x,y,u,v triangles).
	 */
	public void drawBatch(AdaGL gl, RenderBatch r) {
		usePinnedOrSelect(gl, r);
		bindTextures(gl, r);

		// The batch kind is chosen by field: a material means a mesh part, otherwise vertices
		// means quads, otherwise text.
		if (r.material != null) {
			bindMesh(gl, r);
			gl.drawElements(AdaGL.AGL_TRIANGLES, r.count, AdaGL.AGL_UNSIGNED_SHORT, r.first);
		} else if (r.vertices != null) {
			gl.uniform4fv(gl.getUniformLocation(gl.getProgram(), "uni_Quads"), r.floatCount / 4, r.vertices, 0);
			attribute(gl, r.vertexBuffer, ATT_POSITION, 4, 0, 0);
			attribute(gl, r.uvBuffer, ATT_TEXCOORD, 2, 0, 0);
			gl.bindBuffer(AdaGL.AGL_ELEMENT_ARRAY_BUFFER, r.indexBuffer);
			// Every 8 floats draw 12 indices: 64 floats give 8 × 12 = 96, and integer division
			// drops leftover floats, so 70 floats also give 96.
			gl.drawElements(AdaGL.AGL_TRIANGLES, r.floatCount / 8 * 12, AdaGL.AGL_UNSIGNED_SHORT, 0);
		} else {
			int pg = gl.getProgram();
			gl.uniform4fv(gl.getUniformLocation(pg, "uni_Tint"), 1, r.tint, 0);
			gl.uniform4fv(gl.getUniformLocation(pg, "uni_Bounds"), 1, r.bounds, 0);
			attribute(gl, r.vertexBuffer, ATT_POSITION, 2, 16, 0);
			attribute(gl, r.vertexBuffer, ATT_TEXCOORD, 2, 16, 8);
			gl.drawArrays(AdaGL.AGL_TRIANGLES, 0, r.count);
		}

		++counter;
	}

	// Depth-only pass of a mesh part, with the program chosen by the caller
	public void drawDepth(AdaGL gl, RenderBatch r) {
		usePinnedOrSelect(gl, r);
		bindMesh(gl, r);
		gl.drawElements(AdaGL.AGL_TRIANGLES, r.count, AdaGL.AGL_UNSIGNED_SHORT, r.first);
		++counter;
	}

	// Sheet triangles: x,y,u,v in vertexBuffer, count vertices
	public void drawMesh(AdaGL gl, RenderBatch r) {
		selectProgram(gl, r);
		bindTextures(gl, r);
		attribute(gl, r.vertexBuffer, ATT_POSITION, 2, 16, 0);
		attribute(gl, r.vertexBuffer, ATT_TEXCOORD, 2, 16, 8);
		gl.drawArrays(AdaGL.AGL_TRIANGLES, 0, r.count);
		++counter;
	}

	// One sheet frame: 4 vertices from first, tint[0..1] = texture size
	public void drawSprite(AdaGL gl, RenderBatch r) {
		selectProgram(gl, r);
		bindTextures(gl, r);
		gl.uniform4fv(gl.getUniformLocation(gl.getProgram(), "uni_Tint"), 1, r.tint, 0);
		attribute(gl, r.vertexBuffer, ATT_POSITION, 2, 16, 0);
		attribute(gl, r.vertexBuffer, ATT_TEXCOORD, 2, 16, 8);
		// first counts vertices, so first 8 draws vertices 8 to 11 as one fan.
		gl.drawArrays(AdaGL.AGL_TRIANGLE_FAN, r.first, 4);
		++counter;
	}

	// Space quad: x,y,u,v from the client buffer, tint[0..1] = texel size
	public void drawTextured(AdaGL gl, RenderBatch r) {
		selectProgram(gl, r);
		bindTextures(gl, r);
		gl.uniform4fv(gl.getUniformLocation(gl.getProgram(), "uni_Tint"), 1, r.tint, 0);
		// Unbinding the array buffer makes vertexAttribPointer read from the client-side r.buffer
		// instead of a buffer object.
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, 0);
		r.buffer.position(0);
		gl.enableVertexAttribArray(ATT_POSITION);
		gl.vertexAttribPointer(ATT_POSITION, 2, AdaGL.AGL_FLOAT, false, 16, r.buffer);
		// The buffer's position sets where each attribute's data begins; it goes back to 0
		// afterwards for the next user.
		r.buffer.position(8);
		gl.enableVertexAttribArray(ATT_TEXCOORD);
		gl.vertexAttribPointer(ATT_TEXCOORD, 2, AdaGL.AGL_FLOAT, false, 16, r.buffer);
		r.buffer.position(0);
		gl.drawArrays(AdaGL.AGL_TRIANGLE_FAN, 0, 4);
		++counter;
	}

	// Shapes: comps floats per vertex from the client buffer
	public void drawVertices(AdaGL gl, RenderBatch r, int comps) {
		selectProgram(gl, r);
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, 0);
		gl.enableVertexAttribArray(ATT_POSITION);
		// Stride 0 means tightly packed, so comps 2 puts each vertex 8 bytes after the last.
		gl.vertexAttribPointer(ATT_POSITION, comps, AdaGL.AGL_FLOAT, false, 0, r.buffer);
		gl.drawArrays(r.drawMode, r.first, r.count);
		++counter;
	}

	// The program pinned by useProgram if any, else the one selected by name; either way only once
	private void usePinnedOrSelect(AdaGL gl, RenderBatch r) {
		if (pinnedProgram != 0)
			useProgram(gl, pinnedProgram);
		else
			selectProgram(gl, r);
		pinnedProgram = 0;
	}

	private void selectProgram(AdaGL gl, RenderBatch r) {
		String name = ShaderManager.getCurrentShaderName();
		useProgram(gl, getProgram(gl, name != null ? name : "standard", r));
		// useProgram has just pinned the selected program, so the pin is cleared here to keep it
		// from holding for the next draw.
		pinnedProgram = 0;
	}

	// Textures: main, second/mask, blur, light on units 0..3
	private void bindTextures(AdaGL gl, RenderBatch r) {
		int[] ids = { r.texture, r.maskTexture, r.blurTexture, r.lightTexture };
		// Units are bound from 3 down to 0, so unit 0 is the active unit when the loop ends.
		for (int i = ids.length - 1; i >= 0; --i) {
			// Zero ids on units 1 to 3 are skipped and keep their earlier texture; unit 0 is
			// always bound, and binding 0 unbinds it.
			if (ids[i] != 0 || i == 0) {
				gl.activeTexture(AdaGL.AGL_TEXTURE0 + i);
				gl.bindTexture(AdaGL.AGL_TEXTURE_2D, ids[i]);
			}
		}
	}

	// Mesh buffers, bone matrices and eye position
	private void bindMesh(AdaGL gl, RenderBatch r) {
		int pg = gl.getProgram();
		// Bone matrices go only to skinned meshes: boneCount 3 sends 48 floats from matrices.
		if (r.boneCount > 0)
			gl.uniformMatrix4fv(gl.getUniformLocation(pg, "uni_Bones"), r.boneCount, false, r.matrices, 0);
		eye[3] = r.time;
		gl.uniform4fv(gl.getUniformLocation(pg, "uni_Eye"), 1, eye, 0);
		attribute(gl, r.vertexBuffer, ATT_POSITION, 3, 0, 0);
		attribute(gl, r.normalBuffer, ATT_NORMAL, 3, 0, 0);
		attribute(gl, r.colorBuffer, ATT_COLOR, 4, 0, 0);
		attribute(gl, r.uvBuffer, ATT_TEXCOORD, 2, 0, 0);
		attribute(gl, r.weightBuffer, ATT_WEIGHT, 4, 0, 0);
		gl.bindBuffer(AdaGL.AGL_ELEMENT_ARRAY_BUFFER, r.indexBuffer);
	}

	// A zero buffer id leaves the attribute off
	private static void attribute(AdaGL gl, int buffer, int index, int size, int stride, int offset) {
		if (buffer == 0)
			return;
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, buffer);
		gl.enableVertexAttribArray(index);
		gl.vertexAttribPointer(index, size, AdaGL.AGL_FLOAT, false, stride, offset);
	}
}
