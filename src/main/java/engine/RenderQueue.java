/*
 * Records drawing calls into preallocated per-frame command pools and replays them later through
 * AdaGL. Draw methods copy the shared static state (current layer, model-view matrix, colour
 * multiplier stack, stencil mask nesting, uniform block, sort key) into a pooled ShaderParams via
 * fillCommand and append it to the current RenderLayer. Two RenderFrames move between freeFrames
 * and usedFrames under one lock. beginFrame takes a frame and calls resetState, drawing follows,
 * and releaseResources sorts every used layer and queues the frame. The rendering side calls
 * acquireFrame, renderFrame and releaseFrame in that order, and releaseFrame returns the frame to
 * freeFrames.
 */
package engine;

import adapter.AdaGL;

import common.Checksum;
import common.Color;
import common.Mesh;
import common.Renderable;
import common.RenderStage;
import common.ScriptValue;
import common.ShaderParams;
import common.UniformBlock;
import common.VertexSource;
import core.HashMap;
import core.Matrix;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;
import drawable.CustomDrawKt;
import drawable.QuadBatch;
import drawable.Shapes;
import drawable.Space;
import drawable.TextLayout;
import math.Camera;
import math.Frustum;
import math.NavMesh;

public final class RenderQueue {

	public static int getFontId() {
		return fontId;
	}

	public static float[] getBillboardRect() {
		return billboardRect;
	}

	public static int getDepthTest() {
		return depthTest;
	}

	public static int getBlendMode() {
		return blendMode;
	}

	/**
	 * True inside a billboard, inside updateNesting brackets, or on any 2D (alpha-sorted) layer.
	 * Draw methods use it to decide whether to flip the copied matrix's Y axis, and some store it
	 * as a command flag.
	 */
	public static boolean isNested() {
		return inBillboard || nestCount > 0 || layer.sortByAlpha;
	}

	public static boolean isLayerDepthSorted() {
		return layer.sortByAlpha;
	}

	public static void pushMatrix() {
		layer.pushMatrix();
	}

	public static void popMatrix() {
		layer.popMatrix();
	}

	/**
	 * Pushes a colour multiplier built from the current top. RGB is scaled by the palette colour
	 * and alpha by alpha; a negative index or alpha keeps the parent's value. Pop it with
	 * popColorMul.
	 */
	public static void pushColorMul(int colorIndex, float alpha) {
		// Each push takes a fresh pooled array instead of editing the parent, so commands that
		// already reference the parent keep their colour. colorDepth must be at least 1, which
		// resetState ensures with neutral entry 0.
		float[] mul = frame.nextColorMul();
		float[] parent = colorStack[colorDepth - 1];

		if (colorIndex >= 0) {
			Color color = Settings.getColor(colorIndex);
			// Example: a parent red of 0.5 and a palette red of 0.8 give 0.4, so multipliers
			// compound down the stack.
			mul[0] = parent[0] * color.red;
			mul[1] = parent[1] * color.green;
			mul[2] = parent[2] * color.blue;
		} else {
			mul[0] = parent[0];
			mul[1] = parent[1];
			mul[2] = parent[2];
		}

		if (alpha >= 0.0F) {
			mul[3] = parent[3] * alpha;
		} else {
			mul[3] = parent[3];
		}

		colorStack[colorDepth++] = mul;
	}

	public static void pushColorMulRgb(int red, int green, int blue, float alpha) {
		float[] mul = frame.nextColorMul();
		float[] parent = colorStack[colorDepth - 1];

		if (red >= 0) {
			// 0.003921569 is 1/255, so a byte value of 255 keeps the parent channel and 128 scales
			// it by about 0.502. Only red is tested, so a negative green or blue with a
			// non-negative red still scales.
			mul[0] = parent[0] * red * 0.003921569F;
			mul[1] = parent[1] * green * 0.003921569F;
			mul[2] = parent[2] * blue * 0.003921569F;
		} else {
			mul[0] = parent[0];
			mul[1] = parent[1];
			mul[2] = parent[2];
		}

		if (alpha >= 0.0F) {
			mul[3] = parent[3] * alpha;
		} else {
			mul[3] = parent[3];
		}

		colorStack[colorDepth++] = mul;
	}

	/**
	 * Takes the next finished frame for rendering.
	 * @return true if a frame was taken
	 */

	public static boolean acquireFrame() {
		// Only one frame is handed out at a time, so a second call before releaseFrame returns
		// false even if more frames wait. The oldest finished frame, at index 0, is taken first.
		synchronized (lock) {
			if (pendingFrame == null && usedFrames.size() > 0) {
				pendingFrame = (RenderFrame) usedFrames.remove(0);
				return true;
			}
		}

		return false;
	}

	public static void releaseFrame() {
		synchronized (lock) {
			// Calling this without a taken frame does nothing.
			if (pendingFrame != null) {
				freeFrames.append(pendingFrame);
				pendingFrame = null;
			}
		}
	}

	public static void setClearColor(float r, float g, float b) {
		// Converts 0–255 channels to 0–1. The alpha in clearColor[3] keeps its current value.
		clearColor[0] = r * 0.003921569F;
		clearColor[1] = g * 0.003921569F;
		clearColor[2] = b * 0.003921569F;
	}

	public static void rotateView(float angle, float axisX, float axisY, float axisZ) {
		layer.viewModel.rotate(angle, axisX, axisY, axisZ);
	}

	public static void drawQuad(float x1, float y1, float x2, float y2, float x3, float y3) {
		// The six coordinates are stored in x, y, x2, y2, width and height and replayed through
		// Shapes.drawLine in that order.
		if (!isActive()) return;
		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_POLYGON_QUAD;
		cmd.x = x1;
		cmd.y = y1;
		cmd.x2 = x2;
		cmd.y2 = y2;
		cmd.width = x3;
		cmd.height = y3;
		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void drawRect(float width, float height, float originX, float originY, boolean isFilled) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_RECT;
		cmd.x = width;
		cmd.y = height;
		cmd.x2 = originX;
		cmd.y2 = originY;
		// At replay, Shapes.drawRect receives mode 6 when filled and mode 2 otherwise.
		cmd.flag = isFilled;

		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void drawRectTiled(float width, float height, int mode, int tileU, int tileV, boolean useWorld) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_RECT_TILED;
		cmd.x = width;
		cmd.y = height;
		// Replayed through Shapes.drawCircle with func, ref and mask as its int arguments, and
		// mode 6 or 3 from the flag.
		cmd.func = mode;
		cmd.ref = tileU;
		cmd.mask = tileV;
		cmd.flag = useWorld;

		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void setDrawOrder(int order) {
		drawOrder = order;
	}

	public static void updateBatchRect(int uniformIndex, float x, float y, float w, float h) {
		// Copy-on-write: fillCommand sets batchDirty after a command captures currentBatch. The
		// next uniform change therefore copies the block into a fresh pooled one instead of
		// altering a block a queued command already points to. Each copy uses one of the frame's
		// 64 blocks.
		if (batchDirty) {
			UniformBlock batch = frame.nextBatch();
			batch.copyFrom(currentBatch);
			batchDirty = false;
			currentBatch = batch;
		}

		currentBatch.setUniform(uniformIndex, x, y, w, h);
	}

	public static void startLayer(int layerType, int nestLevel) {
		// startLayer uses odd layer ids (layerType*2+1) and beginTargetLayer uses even ones
		// (layerType*2). renderFrame draws only ids 0–5 directly. A layer not yet set up this
		// frame gets the 2D default view.
		layer = frame.getLayerById(layerType * 2 + 1, nestLevel);
		if (!layer.ready) layer.setDefaultView();
	}

	public static void setViewport(int x, int y, int w, int h, float offsetX, float offsetY, float zoomX, float zoomY) {
		// These values are read later by setDefaultView, setCameraFrustum and texture-region
		// replay. Layers that are already set up keep their matrices until they are rebuilt.
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = w;
		viewport[3] = h;
		shiftX = offsetX;
		shiftY = offsetY;
		scaleX = zoomX;
		scaleY = zoomY;
	}

	public static void setTextStyle(int size, int color, int color2, boolean spaced, int mode) {
		textSize = size;
		textColor = color;
		textColor2 = color2;
		textSpaced = spaced;
		textMode = mode;
	}

	public static void beginTargetLayer(int layerType, int slot, ScriptValue param) {
		layer = frame.getLayerById(layerType * 2 + 0, 0);
		// Overwrites the mask id at the current depth rather than pushing a new one.
		idStack[idDepth] = slot;

		// The camera changes only when a parameter is given and the host runtime reports blocking;
		// otherwise the layer keeps its existing view.
		if (param != null && renderer.getHost().getRuntime().isBlocking()) {
			// Type 4 holds a drawable object
			if (param.getType() == 4) {
				camera.applyTo((drawable.Composite) param.getObject(), false);
			} else {
				camera.importFrom(param);
			}

			// Zoom follows the engine scale here, while pushLayer and renderShadowMap use zoom 1.
			float f = EngineBase.getScale();
			camera.setZoom(f);
			layer.setCameraFrustum(camera);
		}
	}

	public static void queueMatrixOp(int opcode, Matrix matrix) {
		// Same copy-on-write step as updateBatchRect.
		if (batchDirty) {
			UniformBlock batch = frame.nextBatch();
			batch.copyFrom(currentBatch);
			batchDirty = false;
			currentBatch = batch;
		}

		currentBatch.setMatrix(opcode, matrix);
	}

	public static void setLayerTexture(String texName) {
		// Only renderShadowMap sets parentLayer, so this call must follow it on the same layer;
		// otherwise it does nothing.
		RenderLayer parentLayer = layer.parentLayer;
		if (parentLayer == null) return;

		parentLayer.blurTexture = Space.find(texName);
		parentLayer.blurKernel = SpriteSheet.loadSheet(QuadBatch.getShaderName());
	}

	public static void drawTextureRegion(String name, float x, float y, int sublayer, int rectW, int rectH, int minX, int minY) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_TEXTURE_REGION;
		cmd.target = Space.find(name);
		cmd.x = x;
		cmd.y = y;
		// Stored so replay can negate the Y scale in drawTextureCommand.
		cmd.flag = isNested();
		cmd.func = sublayer;
		cmd.ref = rectW;
		cmd.mask = rectH;
		cmd.passOp = minX;
		cmd.failOp = minY;

		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void drawText(String text, int number, float x, float y, int align) {
		if (!isActive()) return;
		// Unlike most draw methods, this records no command itself; it forwards to the Font with
		// the current fontId and textSize.
		Font font = Font.getFont(fontId);
		font.drawText(text, number, x, y, align, textSize);
	}

	public static void renderShadowMap(String name, ScriptValue param) {
		// Without an active shader program no shadow layer is linked, so later meshes render
		// without a caster pass.
		if (ShaderManager.getActiveProgram() == 0) {
			return;
		}

		if (param.getType() == 4) {
			camera.applyTo((drawable.Composite) param.getObject(), true);
		} else {
			camera.importFrom(param);
		}

		// Only a parallel camera, with fov 0 or below, is accepted.
		if (camera.fov > 0.0F) {
			throw new RuntimeException("Camera must be parallel mode");
		}

		camera.setZoom(1.0F);
		RenderLayer newLayer = frame.acquireLayer(name);
		// The layer renders into its own source texture, which renderCommands fills during the
		// caster pass.
		newLayer.targetTexture = newLayer.sourceTexture;
		int targetWidth = newLayer.sourceTexture.getWidth();
		int targetHeight = newLayer.sourceTexture.getHeight();
		float scale = camera.getParam(0);
		float intensity = camera.getParam(1);
		float radius = camera.getParam(2);
		float[] buffer = newLayer.blurScale;
		// blurScale holds the texel size, radius and scale; a 1024x512 target gives 1/1024 and
		// 1/512. The frustum is sized target/scale, so a scale of 2 gives 512x256.
		buffer[0] = 1.0F / targetWidth;
		buffer[1] = 1.0F / targetHeight;
		buffer[2] = radius;
		buffer[3] = scale;
		newLayer.setCameraFrustumSized(camera, (int) (targetWidth / scale), (int) (targetHeight / scale));
		// The light direction passed to shaders is the camera eye position, normalized. The fourth
		// component carries the intensity.
		Vector3 lightDir = new Vector3(camera.getEye());
		lightDir.normalize();
		newLayer.blurParams[0] = lightDir.x;
		newLayer.blurParams[1] = lightDir.y;
		newLayer.blurParams[2] = lightDir.z;
		newLayer.blurParams[3] = intensity;
		// blurMatrix is the shadow camera's projection times its view. It is uploaded as uniform
		// matrix 0 for mesh commands on the linked layer.
		newLayer.blurMatrix.fromMatrix(newLayer.projection);
		newLayer.blurMatrix.mult(newLayer.view);
		// Linking the current layer to the shadow layer and setting needsUpdate makes later type 2
		// and type 8 mesh commands also append themselves to the shadow layer as casters.
		layer.parentLayer = newLayer;
		layer.needsUpdate = true;
	}

	public static void drawTexturePair(String name, String texName) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_TEXTURE_ID4;
		// A null name draws from the current layer's own source texture.
		cmd.target = (name != null) ? Space.find(name) : layer.sourceTexture;
		cmd.data = Space.find(texName);
		fillCommand(cmd);
		// Both sort fields are raised by the current draw order: the high word by drawOrder
		// shifted 16, and maskId by drawOrder.
		cmd.sortHigh += (drawOrder << 16);
		cmd.maskId += drawOrder;
		layer.addCommand(cmd);
	}

	public static void addLight(NavMesh light, float x, float y, float radius, float intensity) {
		layer.lights.addQuad(light, x, y, radius, intensity);
	}

	public static void setSuspended(boolean paused) {
		suspended = paused;
	}

	public static void enterBillboard(boolean useOrigin, boolean withScale) {
		// Billboards cannot nest and cannot be entered on a 2D layer.
		if (inBillboard || layer.sortByAlpha) {
			throw new EngineException("Could not enter billboard");
		}

		inBillboard = true;
		pushMatrix();
		// The matrix is pushed first so exitBillboard restores it. The final Y scale of -1 flips
		// the billboard's vertical axis.
		Checksum.applyBillboard(getCamera(), getModelViewMatrix(), useOrigin, withScale);
		scaleView(1.0F, -1.0F, 1.0F);
	}

	public static boolean renderFrame(AdaGL gl) {
		// Renders only the frame taken by acquireFrame, and returns false when none is held.
		if (pendingFrame != null) {
			pendingFrame.renderFrame(gl);
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInFrustumSphere(Vector3 point, float radius) {
		// Returns false before any camera or default view is set on the layer.
		if (layer == null || !layer.ready) return false;
		return layer.culler.intersectsSphere(point, radius);
	}

	public static boolean isInFrustumBox(Vector3 min, Vector3 max) {
		if (layer == null || !layer.ready) return false;
		return layer.culler.intersectsBox(min, max);
	}

	public static RenderStage[] nextMeshArray() {
		return frame.nextMeshArray();
	}

	public static ShaderParams nextCommand() {
		return frame.nextCommand();
	}

	public static float[] nextPoseArray() {
		return frame.nextPoseArray();
	}

	public static RenderLayer pushLayer(String name, ScriptValue param) {
		// Takes the next offscreen layer (id 6 upward) and binds it to the named texture. With a
		// parameter, the layer gets a camera sized to the texture; without one, it gets a 2D view
		// of the same size.
		RenderLayer newLayer = frame.acquireLayer(name);
		int width = newLayer.sourceTexture.getWidth();
		int height = newLayer.sourceTexture.getHeight();

		if (param != null) {
			if (param.getType() == 4) {
				camera.applyTo((drawable.Composite) param.getObject(), false);
			} else {
				camera.importFrom(param);
			}

			camera.setZoom(1.0F);
			newLayer.setCameraFrustumSized(camera, width, height);
		} else {
			newLayer.setViewSize(width, height);
		}

		// Per-level state is saved in arrays of 4 entries, with stateStack holding 4 ints per
		// level, so at most 4 pushLayer calls can be open at once. popLayer must undo them in
		// reverse order.
		batchStack[layerCount] = currentBatch;
		// The nested layer starts with a fresh uniform block with reset flags, so uniform changes
		// inside it do not alter the outer batch.
		currentBatch = frame.nextBatch();
		currentBatch.resetFlags();
		batchDirty = false;
		nearStack[layerCount] = layerNear;
		// Neutral multiplier for the new layer; popLayer drops it with --colorDepth.
		float[] arr = frame.nextColorMul();

		for (int i = 0; i < 4; ++i) {
			arr[i] = 1.0F;
		}

		colorStack[colorDepth++] = arr;
		int idx = layerCount * 4;
		stateStack[idx++] = nestCount;
		stateStack[idx++] = drawCount;
		stateStack[idx++] = drawOrder;
		stateStack[idx++] = idDepth;

		// Draw order, draw count and nesting restart at 0 inside the layer, and a new mask id slot
		// holding 0 is pushed.
		drawOrder = 0;
		drawCount = 0;
		nestCount = 0;
		idStack[++idDepth] = 0;
		layerStack[layerCount] = layer;
		layer = newLayer;
		++layerCount;
		return newLayer;
	}

	public static void popLayer() {
		// Restores what pushLayer saved at the same index. colorDepth drops by one to remove the
		// neutral entry pushLayer added.
		currentBatch = batchStack[--layerCount];
		batchDirty = false;
		layerNear = nearStack[layerCount];
		--colorDepth;
		int idx = layerCount * 4;
		nestCount = stateStack[idx++];
		drawCount = stateStack[idx++];
		drawOrder = stateStack[idx++];
		idDepth = stateStack[idx++];
		layer = layerStack[layerCount];
	}

	public static void translateView(float dx, float dy, float dz) {
		layer.viewModel.translate(dx, dy, dz);
	}

	public static void drawMaskRect(float x, float y, float w, float h) {
		if (!isActive()) return;
		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_MASK_GRP;
		cmd.x = x;
		cmd.y = y;
		cmd.x2 = w;
		cmd.y2 = h;
		boolean popped = true;

		// A non-negative width and height open a clip rectangle; negative values close the
		// innermost one.
		if (w >= 0.0F && h >= 0.0F) {
			Matrix mv = getModelViewMatrix();
			// billboardRect gets the rectangle in model-view space using only scale (m00, m11) and
			// translation (m03, m13). For example, x 5 with scale 2 and offset 10 gives 20.
			billboardRect[0] = x * mv.m00 + mv.m03;
			billboardRect[1] = y * mv.m11 + mv.m13;
			billboardRect[2] = w * mv.m00;
			billboardRect[3] = h * mv.m11;

			// Counting groups per depth gives each new mask group at that depth a distinct sort
			// key.
			keyCounts[maskDepth]++;

			switch (maskDepth) {
			case 0:
				// Each top-level group advances stencilRef by 4, so the first gets 7 from the
				// reset value 3, with passOp 4. Nested groups then take 7-2=5 with mask 253, and
				// 5-1=4 with mask 252.
				maskStack[maskDepth++] = (stencilRef += 4);
				cmd.func = GL_ALWAYS;
				cmd.ref = stencilRef;
				cmd.mask = 0xFF;
				cmd.passOp = cmd.ref - 3;
				cmd.failOp = 252;
				break;
			case 1:
				cmd.func = GL_EQUAL;
				cmd.ref = (maskStack[maskDepth - 1] - 2);
				cmd.mask = 253;
				cmd.passOp = cmd.ref;
				cmd.failOp = 254;
				maskStack[maskDepth++] = cmd.ref;
				break;
			case 2:
				cmd.func = GL_EQUAL;
				cmd.ref = (maskStack[maskDepth - 1] - 1);
				cmd.mask = 252;
				cmd.passOp = cmd.ref;
				cmd.failOp = 255;
				maskStack[maskDepth++] = cmd.ref;
				break;
			}

			popped = false;
		} else {
			billboardRect[2] = w;
			billboardRect[3] = h;

			if (maskDepth > 0) {
				--maskDepth;
			}
		}

		// A closing command sorts with stage 3 and an opening one with stage 0. Stage 2 is then
		// restored for the commands that follow.
		updateSortKey(popped ? 3 : 0);
		fillCommand(cmd);
		updateSortKey(2);
		layer.addCommand(cmd);
	}

	public static void beginMask() {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_MASK_START;

		// Uses the same reference scheme as drawMaskRect, without the rectangle. The start command
		// sorts at stage 0 and the shape commands after it at stage 1, ahead of endMask's stage 2.
		switch (maskDepth) {
		case 0:
			maskStack[maskDepth++] = (stencilRef += 4);
			cmd.func = GL_ALWAYS;
			cmd.ref = stencilRef;
			cmd.mask = 0xFF;
			break;
		case 1:
			cmd.func = GL_EQUAL;
			cmd.ref = (maskStack[maskDepth - 1] - 2);
			cmd.mask = 253;
			maskStack[maskDepth++] = cmd.ref;
			break;
		case 2:
			cmd.func = GL_EQUAL;
			cmd.ref = (maskStack[maskDepth - 1] - 1);
			cmd.mask = 252;
			maskStack[maskDepth++] = cmd.ref;
			break;
		}

		updateSortKey(0);
		fillCommand(cmd);
		updateSortKey(1);
		layer.addCommand(cmd);
	}

	public static void endMask() {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_MASK_START_ALT;

		// maskDepth is not changed here; beginMask already raised it. With one level and ref 7,
		// func is 4 and ref is 252, and these become the pair passed to frame.pushMask at replay.
		switch (maskDepth) {
		case 1:
			cmd.func = (maskStack[maskDepth - 1] - 3);
			cmd.ref = 252;
			break;
		case 2:
			cmd.func = maskStack[maskDepth - 1];
			cmd.ref = 254;
			break;
		case 3:
			cmd.func = maskStack[maskDepth - 1];
			cmd.ref = 255;
			break;
		}

		fillCommand(cmd);
		updateSortKey(2);
		layer.addCommand(cmd);
	}

	public static void clearMask() {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_MASK_GRP_END;
		// Drops the depth opened by beginMask. The command then sorts at stage 3 like a closing
		// drawMaskRect, and replay pops the frame's mask pair.
		if (maskDepth > 0) --maskDepth;
		updateSortKey(3);
		fillCommand(cmd);
		updateSortKey(2);
		layer.addCommand(cmd);
	}

	public static void pushMaskId(int id) {
		idStack[++idDepth] = id;
	}

	public static void setLayer(int layerType, int nestLevel) {
		layer = frame.getLayerById(layerType, nestLevel);
	}

	public static void scaleView(float x, float y, float z) {
		layer.viewModel.scale(x, y, z);
	}

	public static void setTag(String tag) {
		currentTag = tag;
	}

	public static ScriptValue renderTexture(String name, ScriptValue param) {
		// Six single-slot argument arrays are reused in turn, so an array passed to invoke stays
		// untouched for the next five calls.
		ScriptValue[] arr = ringBuffers[bufferIndex++];

		if (bufferIndex >= ringBuffers.length) {
			bufferIndex = 0;
		}

		arr[0].setValue(param);
		return renderer.getHost().invoke(name, arr);
	}

	public static void setFrozen(boolean freeze) {
		// Freezing takes effect only while isNested is true. Frozen commands do not advance
		// drawCount.
		if (isNested()) {
			frozen = freeze;
		}
	}

	public static void setFontId(int id) {
		fontId = id;
	}

	public static void setDepthTest(int mode) {
		// The depth test cannot be changed on a 2D layer.
		if (isLayerDepthSorted()) {
			throw new EngineException("Invalid call");
		}

		depthTest = mode;
	}

	public static void setBlendMode(int mode) {
		blendMode = mode;
	}

	public static void setLayerDirty(boolean dirty) {
		layer.needsUpdate = dirty;
	}

	public static boolean isFrameStale() {
		// True whenever commands have been taken since the last markFrame.
		return frameMarker != frame.commandCursor;
	}

	public static void markFrame() {
		frameMarker = frame.commandCursor;
	}

	public static void beginFrame() {
		synchronized (lock) {
			// Prefers a free frame. If none is free, the newest finished frame not yet taken for
			// rendering is reclaimed and rebuilt, so it is never shown.
			frame = freeFrames.size() > 0 ? (RenderFrame) freeFrames.remove(0) : (RenderFrame) usedFrames.removeLast();
		}

		resetState();
	}

	// Builds the stencil nesting part of the sort key used by the following commands
	private static void updateSortKey(int stage) {
		int depth = maskDepth;

		if (stage == 3) {
			++depth;
		}

		// Each open depth i adds keyCounts[i] in an 8-bit field starting at bit 24, and the stage
		// goes in the next field down. With maskDepth 1, keyCounts[0] 2 and stage 2, the key is
		// 0x02020000; with maskDepth 0 and stage 2, it is 0x02000000.
		sortKey = 0L;
		int val = 24;

		for (int i = 0; i < depth; ++i) {
			sortKey |= ((long) keyCounts[i] << val);
			val -= 8;
		}

		sortKey += ((long) stage << val);

		if (stage == 3) {
			// Stage 3 adds keyShifts[maskDepth]*3. At depth 0 with keyCounts[0] 1, the key is
			// 0x01000000 + 0x30000 + 0x03000000 = 0x04030000.
			sortKey += keyShifts[maskDepth] * stage;
		}
	}

	// Copies the current render state into a command
	public static void fillCommand(ShaderParams cmd) {
		// sortHigh places the layer's nest level, shifted 16, above the renderer's priority.
		// sortLow places the stencil key, shifted 8, above drawOrder.
		cmd.sortHigh = (layer.nestCount << 16) + renderer.getPriority();
		cmd.sortLow = (sortKey << 8) + drawOrder;
		cmd.frozen = frozen;
		cmd.source = currentBatch;
		cmd.label = currentTag;
		// The matrix is copied, so later view changes do not affect queued commands. The colour
		// array is shared by reference, which is why pushColorMul always takes a fresh array.
		cmd.matrix.fromMatrix(getModelViewMatrix());
		cmd.floats = colorStack[colorDepth - 1];
		int testMode = 0;
		cmd.needsUpdate = false;

		// The depth test applies only on 3D layers; 2D layers always get 0.
		if (!layer.sortByAlpha && depthTest != 0) {
			testMode = depthTest;
		}

		cmd.testMode = testMode;
		cmd.maskId = currentMaskId();
		cmd.stencilMode = 3;
		cmd.blendMode = blendMode;
		cmd.drawIndex = drawCount;

		if (!layer.sortByAlpha) {
			// On 3D layers, depth is the model-view z translation, or the saved layerNear while
			// nested, so a nested group shares one depth.
			cmd.depth = nestCount > 0 ? layerNear : cmd.matrix.m23;
		}

		if (!frozen) {
			drawCount++;
		}

		// Marks currentBatch as captured; see updateBatchRect.
		batchDirty = true;
	}

	public static int updateNesting(boolean enter) {
		int count = nestCount += enter ? 1 : -1;

		// Only the first entry on a 3D layer records layerNear, and deeper entries reuse it. Exits
		// count down without recording anything.
		if (enter && count == 1 && !layer.sortByAlpha) {
			layerNear = layer.viewModel.m23;
		}

		if (!frozen) {
			drawCount++;
		}

		return nestCount;
	}

	public static void resetState() {
		// Defaults are blend 1, depth test 1, font 0 and text size 32. stencilRef starts at 3, so
		// the first mask group gets 7.
		blendMode = 1;
		depthTest = 1;
		billboardRect[3] = 0.0F;
		billboardRect[2] = 0.0F;
		currentTag = null;
		frozen = false;
		batchDirty = false;
		inBillboard = false;
		drawOrder = 0;
		drawCount = 0;
		maskDepth = 0;
		bufferIndex = 0;
		idDepth = 0;
		layerCount = 0;
		nestCount = 0;
		stencilRef = 3;
		cullEnabled = true;
		keyShifts[0] = 0x1000000; // Shifts for depth sorting keys
		keyShifts[1] = 0x10000;
		keyShifts[2] = 0x100;
		keyShifts[3] = 1;

		for (int i = 0; i < 4; ++i) {
			keyCounts[i] = 1;
		}

		// keyCounts must be reset before this call so the initial stage-2 key is 0x02000000.
		updateSortKey(2);
		frame.reset();
		// Batch 0 and colour entry 0 are taken directly after reset, so colorStack[0] holds this
		// frame's neutral (all ones) multiplier.
		currentBatch = frame.batches[(frame.batchCursor++)];
		currentBatch.resetFlags();
		float[] arr = frame.mulPool[(frame.mulCursor++)];

		for (int i = 0; i < 4; ++i) {
			arr[i] = 1.0F;
		}

		colorStack[0] = arr;
		colorDepth = 1;
		fontId = 0;
		textSize = 32;
		textColor = 1;
		textColor2 = 0;
		textSpaced = false;
		textMode = 0;
	}

	/**
	 * Finishes the frame being built and hands it over for rendering
	 */

	public static void releaseResources() {
		// The static texture fields read by the rendering side are refreshed here each time a
		// frame is finished.
		shadowMap = Space.find("shadowmap");
		blurMap = Space.find("blurmap");
		commonMap = Space.find("common");
		postMap = Space.find("post");
		// frameId records how many commands the frame used.
		frameId = frame.commandCursor;

		// Lights are flushed and commands sorted for every layer used, offscreen ones included,
		// before the frame reaches usedFrames. The flush queues through the current renderer.
		for (int i = 0; i < frame.layerCursor; ++i) {
			frame.layers[i].lights.flush();
			frame.layers[i].sortCommands();
		}

		// With renderer cleared, setRenderer must be called again before the next fillCommand,
		// which reads the renderer's priority.
		renderer = null;

		synchronized (lock) {
			usedFrames.append(frame);
		}
	}

	public static void markInitialized() {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static ScriptVm getRenderer() {
		return renderer;
	}

	public static void setRenderer(ScriptVm vm) {
		// A base VM (its canRun asks the renderer) leaves the previous renderer and the active flag
		// unchanged.
		if (vm.isBaseInstance()) {
			return;
		}

		// active changes only here, so drawing stays enabled or disabled according to the last
		// non-base renderer.
		active = vm.getHost().getRuntime().isBlocking();
		renderer = vm;
	}

	public static boolean isActive() {
		return active && !suspended;
	}

	public static int getFrameId() {
		return frameId;
	}

	public static int getLayerId() {
		return layer.layerId;
	}

	public static Camera getCamera() {
		return layer.frustum;
	}

	public static boolean isCullEnabled() {
		return cullEnabled;
	}

	public static void setCullEnabled(boolean enabled) {
		cullEnabled = enabled;
	}

	public static int[] getViewport() {
		return viewport;
	}

	public static int getDrawOrder() {
		return drawOrder;
	}

	public static void exitBillboard() {
		if (!inBillboard) {
			throw new EngineException("Not in billboard");
		}

		inBillboard = false;
		popMatrix();
	}

	public static Matrix getProjectionMatrix() {
		return layer.projection;
	}

	public static Matrix getModelViewMatrix() {
		return layer.viewModel;
	}

	public static Matrix getCombinedMatrix() {
		// Gives the model part of the current transform, the inverse view times the model-view.
		// The result lives in scratchB, and the next call overwrites it.
		return layer.viewInverse.mult(layer.viewModel, scratchB);
	}

	public static void popMaskId() {
		--idDepth;
	}

	public static int currentMaskId() {
		return idStack[idDepth];
	}

	public static void popColorMul() {
		--colorDepth;
	}

	public static void flipMatrixY(Matrix matrix) {
		// Negates the second column (m01, m11, m21), mirroring the Y axis of whatever the matrix
		// transforms.
		matrix.m01 = -matrix.m01;
		matrix.m11 = -matrix.m11;
		matrix.m21 = -matrix.m21;
	}

	public static void drawLayer(RenderLayer targetLayer) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_LAYER;
		cmd.target = targetLayer;
		fillCommand(cmd);
		// The layer is composited with the frame's neutral multiplier and the default shader, not
		// with the current colour or tag.
		cmd.floats = colorStack[0];
		cmd.label = null;
		layer.addCommand(cmd);
	}

	public static void drawEffect(SpriteSheet sheet, int bits) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_SPRITE;
		cmd.target = sheet;
		cmd.func = bits;
		fillCommand(cmd);
		// Outside a nested or 2D context, the command's copy of the matrix is Y-flipped. The live
		// model-view is not changed.
		if (!isNested()) flipMatrixY(cmd.matrix);
		layer.addCommand(cmd);
	}

	public static void drawTextEffect(SpriteSheet sheet, String text, int value, boolean code, int extra, int align) {
		// Unlike drawEffect, this records without checking isActive.
		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_TEXT;
		cmd.target = sheet;
		cmd.data = text;
		cmd.func = value;
		cmd.flag = code;
		cmd.ref = extra;
		cmd.mask = align;

		fillCommand(cmd);
		if (!isNested()) flipMatrixY(cmd.matrix);
		layer.addCommand(cmd);
	}

	public static void drawSpriteFrame(TextLayout textLayout, SpriteSheet sprite, int start, int frameIndex) {
		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_FONT;
		cmd.target = textLayout;
		cmd.data = sprite;
		cmd.func = start;
		cmd.ref = frameIndex;

		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void drawObject(ParticleEffect effect, int frame, boolean prepare) {
		// Skipped entirely in AutoTest mode.
		if (!isActive() || autoTest) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_PARTICLE;
		cmd.target = effect;
		cmd.func = frame;
		cmd.data = effect.getMaterial();
		int type = effect.getEmitterType();

		// Emitter type 1 ignores updateNesting depth and checks only for a billboard or a 2D
		// layer.
		if (type == 1) {
			cmd.flag = (inBillboard || layer.sortByAlpha);
		} else {
			cmd.flag = isNested();
		}

		cmd.flipFlag = prepare;

		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void drawTextAt(Font font, String text, int number, int align) {
		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_TEXT_FONT;
		cmd.target = font;
		cmd.data = text;
		cmd.func = number;
		// Text colours, spacing and mode come from the last setTextStyle call.
		cmd.ref = textColor;
		cmd.mask = textColor2;
		cmd.flag = textSpaced;
		cmd.passOp = textMode;
		cmd.failOp = align;

		fillCommand(cmd);
		if (!isNested()) flipMatrixY(cmd.matrix);
		layer.addCommand(cmd);
	}

	public static void drawToScreen(String name) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_TEXTURE_ID2;
		cmd.target = (name != null) ? Space.find(name) : layer.sourceTexture;
		fillCommand(cmd);
		// Same sort adjustment as drawTexturePair.
		cmd.sortHigh += (drawOrder << 16);
		cmd.maskId += drawOrder;
		layer.addCommand(cmd);
	}

	public static void queueCommand(ShaderParams cmd) {
		// Lets callers queue a prebuilt command; fillCommand overwrites its sort, matrix, colour,
		// batch and state fields.
		if (!isActive()) return;
		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void setViewMatrix(Matrix m) {
		layer.viewModel.fromMatrix(m);
	}

	public static void drawDrawables(ObjVector vertices, boolean negateY) {
		if (!isActive()) return;

		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_POLYLINE;
		// Replay passes the packed floats to Shapes.drawPolyline with mode 4 when the flag is set,
		// and mode 2 otherwise.
		cmd.target = Shapes.packFloats(vertices);
		cmd.flag = negateY;

		fillCommand(cmd);
		layer.addCommand(cmd);
	}

	public static void rotateViewQuat(Quaternion q) {
		layer.viewModel.rotate(q);
	}

	public static void applyShaderParams(Animation anim, int time, ObjVector objectIds) {
		// Resources collected into frame.resources are rendered in renderFrame before any layer.
		anim.collectFrameResources(frame.resources, time, objectIds);
	}

	public static void applyPostProcess(Composite comp, int index, ObjVector meshIds) {
		comp.collectSequenceReferences(frame.resources, index, meshIds);
	}

	public static void drawMesh(Mesh mesh, float[] highlightColor, RenderStage[] stages, int materialIndex, boolean flipY, float time) {
		int stageType = stages[0].type;

		// Stage type 5 needs a shader program. Without one, a geometry stage or a name without
		// "twist" falls back to type 0, and the mesh is skipped otherwise.
		if (stageType == 5 && ShaderManager.getActiveProgram() == 0) {
			if (stages[0].geometry || stages[0].name.indexOf("twist") < 0) {
				stageType = 0;
			} else {
				return;
			}
		}

		if (autoTest) {
			time = 0.0F;
		}

		// Example: a time of 60 at 60 frames per second gives 0.010001. AutoTest pins time to 0.
		float timeScale = time * 0.010001F / Settings.getInt("FramesPerSecond");
		ShaderParams cmd = nextCommand();
		cmd.kind = KIND_MESH;
		cmd.target = mesh;
		cmd.data = highlightColor;
		cmd.stages = stages;
		cmd.func = materialIndex;
		cmd.x = timeScale;

		fillCommand(cmd);

		// Checks the original stage type, not the possibly demoted stageType. Shadow casters are
		// marked only while the layer has needsUpdate set.
		if (stages[0].type == 2 || stages[0].type == 8) {
			cmd.needsUpdate = layer.needsUpdate;
		}

		switch (stageType) {
		case 4: // skybox, follows the camera eye
			// Rebuilds the matrix as the view times the model matrix, with the camera eye added to
			// its translation, so the mesh moves with the eye.
			Vector3 eye = getCamera().getEye();
			scratchB.fromMatrix(getCombinedMatrix());
			scratchB.m03 += eye.x;
			scratchB.m13 += eye.y;
			scratchB.m23 += eye.z;
			cmd.matrix.fromMatrix(layer.view);
			cmd.matrix.mult(scratchB);
			cmd.maskId = -95;
			break;
		case 5:
			// The first type 5 mesh on a layer queues a blit of the layer's texture into "post"
			// with the "standard" shader and sets the layer's drawCount to 50. That blit gets
			// maskId +50, and every type 5 mesh gets +51.
			if (layer.drawCount == 0) {
				ShaderParams cmd2 = nextCommand();
				cmd2.kind = KIND_TEXTURE_ID4;
				cmd2.target = layer.sourceTexture;
				cmd2.data = Space.find("post");
				fillCommand(cmd2);
				cmd2.floats = colorStack[0];
				cmd2.label = "standard";
				layer.drawCount = 50;
				cmd2.maskId += layer.drawCount++;
				layer.addCommand(cmd2);
			}

			cmd.maskId += layer.drawCount;
			break;
		}

		// Unlike fillCommand, this uses depthTest even on 2D layers.
		cmd.testMode = depthTest;

		// Translucent (alpha below 1) or flipped meshes keep the current blend mode. Opaque meshes
		// use blend mode 0 and take their stencil mode from the sprite sheet.
		if ((cmd.floats[3] < 1.0F) || flipY) {
			cmd.blendMode = blendMode;
		} else {
			cmd.blendMode = 0;
			SpriteSheet sheet = SpriteSheet.loadSheet(stages[0].colorName);

			if (!sheet.hasMaskLayer()) {
				cmd.stencilMode = (stageType == 1 ? 2 : 0);
			} else {
				cmd.stencilMode = 1;
			}
		}

		layer.addCommand(cmd);
	}

	private static void drawTextureCommand(AdaGL gl, ShaderParams cmd) {
		Space f = (Space) cmd.target;

		// The viewport shift is undone for persistent textures.
		if (f.isPersistent() && (shiftX != 0.0F || shiftY != 0.0F)) {
			Matrix mat = gl.getViewModelMatrix();
			mat.m03 -= shiftX;
			mat.m13 -= shiftY;
			gl.setViewModelMatrix(mat);
		}

		gl.translate(cmd.x, cmd.y, 0.0F);
		// Dividing by the global zoom undoes the view scale set by setDefaultView, and the
		// recorded flag negates Y.
		gl.scale(1.0F / scaleX, (cmd.flag ? -1 : 1) / scaleY, 1.0F);
		// The offsets come from the sublayer value and the texture size, and the Y offset is
		// applied negated.
		float ox = SpriteSheet.getEdgeOffset(cmd.func, f.getWidth());
		float oy = SpriteSheet.getEdgeOffsetY(cmd.func, f.getHeight());

		if ((ox != 0.0F) || (oy != 0.0F)) {
			gl.translate(ox, -oy, 0.0F);
		}

		f.drawQuad(gl, cmd.ref, cmd.mask, cmd.passOp, cmd.failOp);
	}

	private static void drawFramebufferCopy(AdaGL gl, ShaderParams cmd) {
		if (ShaderManager.getActiveProgram() == 0) {
			return;
		}

		// Remembers the bound framebuffer and draws to framebuffer 0 at the real screen size. It
		// then rebinds the remembered framebuffer and clears its colour.
		int fboId = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, 0);
		int w = Settings.getInt("RealScreenW");
		int h = Settings.getInt("RealScreenH");
		gl.pushViewPort(0, 0, w, h);
		gl.useOrthoProjection(1.0F, -1.0F);
		gl.setBlendMode(1);
		gl.setTestMode(0);
		Space f = (Space) cmd.target;
		float sx = (float) w / f.getWidth();
		float sy = (float) h / f.getHeight();
		gl.scale(sx, -sy, 1.0F);
		f.drawQuad(gl, 0, 0, -1, -1);
		gl.popViewPort();
		gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, fboId);
		gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT);
	}

	private static void drawClipped(AdaGL gl, RenderFrame frame, float x1, float y1, float x2, float y2, int op, int mode, int ref, int mask, int testMode) {
		// With a non-negative size, the stencil operation is defined, the rectangle is drawn as
		// the mask shape (mode 6), and the pair is pushed on the frame's mask stack. A negative
		// size pops it.
		if (x2 >= 0.0F && y2 >= 0.0F) {
			gl.defineMask(op, mode, ref);
			Shapes.drawRect(gl, x1, y1, x2, y2, 6);
			frame.pushMask(gl, mask, testMode);
		} else {
			frame.popMask(gl);
		}
	}

	private static void blitTexture(AdaGL gl, Space src, Space dst) {
		dst.begin(gl);
		gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT);
		gl.useOrthoProjection(1.0F, -1.0F);
		gl.setBlendMode(1);
		gl.setTestMode(0);
		// Stretches src to fill dst, with Y negated; a 256-wide source into a 512-wide target
		// scales by 2.
		float scaleX = (float) dst.getWidth() / src.getWidth();
		float scaleY = (float) dst.getHeight() / src.getHeight();
		gl.scale(scaleX, -scaleY, 1.0F);
		src.drawQuad(gl, 0, 0, -1, -1);
		dst.end(gl);
	}

	/**
	 * Preallocated per-frame pools. The next* methods do no bounds check, so more than 768
	 * commands, 64 batches, 512 multipliers, 128 pose arrays, 32 mesh arrays or 24 layers per
	 * frame throws ArrayIndexOutOfBoundsException.
	 */
	public static class RenderFrame {
		public ShaderParams[] commands;
		public UniformBlock[] batches;
		public float[][] mulPool;
		public float[][] posePool;
		public RenderStage[][] meshPool;
		public HashMap resources;
		public int commandCursor;
		public int batchCursor;
		public int mulCursor;
		public int poseCursor;
		public int meshCursor;
		public int[] maskStack;
		public int maskDepth;
		public RenderLayer[] layers;
		public int layerCursor;
		public boolean cleared;

		public RenderFrame() {
			this.commands = new ShaderParams[768];
			this.batches = new UniformBlock[64];
			this.mulPool = new float[512][];
			this.posePool = new float[128][];
			this.meshPool = new RenderStage[32][];
			this.resources = new HashMap();
			this.maskStack = new int[8];
			this.maskDepth = 0;
			this.layers = new RenderLayer[24];
			this.layerCursor = 0;

			int i;

			for (i = 0; i < commands.length; ++i) {
				commands[i] = new ShaderParams();
			}

			// Reports each pool's size to MemoryBudget, for example 768 × 196 for commands and 128
			// × 8192 for pose arrays of 2048 four-byte floats.
			MemoryBudget.reserve(commands.length * 196);

			for (i = 0; i < batches.length; ++i) {
				batches[i] = new UniformBlock();
			}

			MemoryBudget.reserve(batches.length * 128);

			for (i = 0; i < mulPool.length; ++i) {
				mulPool[i] = new float[4];
			}

			MemoryBudget.reserve(mulPool.length * 16);

			for (i = 0; i < posePool.length; ++i) {
				posePool[i] = new float[2048];
			}

			MemoryBudget.reserve(posePool.length * 8192);

			for (i = 0; i < meshPool.length; ++i) {
				meshPool[i] = new RenderStage[16];

				for (int j = 0; j < meshPool[i].length; ++j) {
					meshPool[i][j] = new RenderStage();
				}
			}

			MemoryBudget.reserve(meshPool.length * 2048);

			for (i = 0; i < layers.length; ++i) {
				layers[i] = new RenderLayer(i);
			}
		}

		public ShaderParams nextCommand() {
			return commands[commandCursor++];
		}

		public UniformBlock nextBatch() {
			return batches[batchCursor++];
		}

		public float[] nextColorMul() {
			return mulPool[mulCursor++];
		}

		public RenderStage[] nextMeshArray() {
			return meshPool[meshCursor++];
		}

		public float[] nextPoseArray() {
			return posePool[poseCursor++];
		}

		public RenderLayer getLayerById(int layerId, int nestLevel) {
			RenderLayer l = layers[layerId];
			// Sets the nest level on every lookup; fillCommand places it in the high sort word.
			l.nestCount = nestLevel;
			return l;
		}

		public RenderLayer acquireLayer(String texName) {
			Space texture = Space.find(texName);
			// Offscreen layers start at 6 after reset and are handed out in order, and the texture
			// name is resolved each time.
			RenderLayer l = layers[(layerCursor++)];
			l.sourceTexture = texture;
			return l;
		}

		public void reset() {
			maskDepth = 0;
			poseCursor = 0;
			meshCursor = 0;
			mulCursor = 0;
			batchCursor = 0;
			commandCursor = 0;
			Space f = Space.find("common");

			// All 24 layers are cleared, and the 6 screen layers draw into the shared "common"
			// texture.
			for (int i = 0; i < 24; ++i) {
				layers[i].clearLayer();

				if (i < 6) {
					layers[i].sourceTexture = f;
				}
			}

			layerCursor = 6;
			resources.clear();
			cleared = false;
		}

		public void pushMask(AdaGL gl, int op, int mode) {
			// Stores op/mode pairs, so the 8 entries hold four nested masks.
			maskStack[maskDepth++] = op;
			maskStack[maskDepth++] = mode;
			gl.startMask(op, mode);
		}

		public void popMask(AdaGL gl) {
			// Drops the top pair and reapplies the one beneath it, or turns masking off when none
			// remains. Popping an empty stack just stops masking.
			if (maskDepth >= 2) {
				maskDepth = (maskDepth - 2);
			}

			if (maskDepth >= 2) {
				gl.startMask(maskStack[(maskDepth - 2)], maskStack[(maskDepth - 1)]);
			} else {
				gl.stopMask();
			}
		}

		private void renderLayer(AdaGL gl, RenderLayer layer) {
			// Empty screen layers are skipped. Offscreen layers always render, so their textures
			// are cleared to transparent.
			if ((layer.commands.size() < 1) && (layer.layerId < 6)) {
				return;
			}

			Space renderTarget = layer.sourceTexture;
			renderTarget.begin(gl);
			layer.frustum.applyEyeToShader();

			if (layer.layerId < 6) {
				// The first screen layer drawn clears every buffer. Later 3D screen layers clear
				// only depth, and 2D ones draw over the previous result.
				if (cleared == false) {
					gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT | AdaGL.AGL_STENCIL_BUFFER_BIT | AdaGL.AGL_DEPTH_BUFFER_BIT);
					cleared = true;
				} else if (!layer.sortByAlpha) {
					gl.setBlendMode(0);
					gl.checkStateApply();
					gl.clear(AdaGL.AGL_DEPTH_BUFFER_BIT);
				}
			} else {
				gl.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
				gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT | AdaGL.AGL_STENCIL_BUFFER_BIT | AdaGL.AGL_DEPTH_BUFFER_BIT);
			}

			gl.setProjectionMatrix(layer.projection);
			gl.setViewMatrix(layer.view);
			layer.renderCommands(gl, this);
			renderTarget.end(gl);
		}

		public void renderFrame(AdaGL gl) {
			// A shadow map without its own framebuffer is cleared to white, and the blur map is
			// cleared to opaque black.
			if (shadowMap.getFramebufferId() == 0) {
				shadowMap.begin(gl);
				gl.clearColor(1.0F, 1.0F, 1.0F, 1.0F);
				gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT | AdaGL.AGL_STENCIL_BUFFER_BIT | AdaGL.AGL_DEPTH_BUFFER_BIT);
				shadowMap.end(gl);

				blurMap.begin(gl);
				gl.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
				gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT | AdaGL.AGL_STENCIL_BUFFER_BIT | AdaGL.AGL_DEPTH_BUFFER_BIT);
				blurMap.end(gl);
			}

			// Sets a fixed state before each frame: blending off, depth test and depth writes on,
			// and cull mode 2 with face culling enabled.
			gl.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
			gl.setColor(defaultColor);
			gl.setBlendMode(0);
			gl.disable(AdaGL.AGL_BLEND);
			gl.setTestMode(1);
			gl.enable(AdaGL.AGL_DEPTH_TEST);
			gl.depthMask(true);
			gl.setCullMode(2);
			gl.enable(AdaGL.AGL_CULL_FACE);

			if (resources.size() > 0) {
				HashMap.Iterator iter = resources.values();

				while (iter.hasNext()) {
					((Renderable) iter.next()).render(gl);
				}
			}

			gl.checkStateApply();

			// Offscreen layers (6 and up) are drawn only when a KIND_LAYER command inside a screen
			// layer reaches them.
			for (int i = 0; i < 6; ++i) {
				renderLayer(gl, layers[i]);
			}

			// initialized is cleared after each rendered frame, and markInitialized sets it again.
			initialized = false;
		}
	}

	public static class RenderLayer {
		public RenderLayer parentLayer;
		public VertexSource blurKernel;
		public float[] blurParams;
		public float[] blurScale;
		public Matrix blurMatrix;
		public Frustum culler;
		public Camera frustum;
		public Space sourceTexture;
		public Space blurTexture;
		public Space targetTexture;
		public ObjVector commands;
		public QuadBatch lights;
		public boolean needsUpdate;
		public boolean sortByAlpha;
		public int layerId;
		public Matrix[] matrixStack;
		public int matrixTop;
		public Matrix projection;
		public Matrix view;
		public Matrix viewInverse;
		public Matrix viewModel;
		public int nestCount;
		public int drawCount;
		public boolean ready;

		public RenderLayer(int id) {
			this.commands = new ObjVector();
			this.projection = new Matrix();
			this.view = new Matrix();
			this.viewInverse = new Matrix();
			this.viewModel = new Matrix();
			this.culler = new Frustum();
			this.frustum = new Camera();
			this.blurParams = new float[4];
			this.blurScale = new float[4];
			this.blurMatrix = new Matrix();
			this.matrixStack = new Matrix[24];
			this.matrixTop = 0;
			this.lights = new QuadBatch(id);

			int i;

			for (i = 0; i < matrixStack.length; ++i) {
				matrixStack[i] = new Matrix();
			}

			layerId = id;
		}

		public void addCommand(ShaderParams cmd) {
			commands.append(cmd);

			// A caster command goes into both lists and is drawn twice: once in the caster pass
			// and once normally.
			if ((parentLayer != null) && cmd.needsUpdate) {
				parentLayer.addCommand(cmd);
			}
		}

		public void setCameraFrustum(Camera param) {
			frustum.copyFrom(param);
			// Uses the screen viewport size, and parallel cameras also get the global view scale.
			frustum.computeMatrices(projection, view, viewport[2], viewport[3]);

			if (param.fov == 0.0F) {
				view.scale(scaleX, scaleY, 1.0F);
			}

			this.updateFrustum();
			view.invert(viewInverse);
			viewModel.fromMatrix(view);
			ready = true;
			// Marks the layer as 3D, so it sorts with frontToBack and fillCommand applies depth
			// tests and depth values.
			sortByAlpha = false;
		}

		public void setCameraFrustumSized(Camera param, int w, int h) {
			frustum.copyFrom(param);
			frustum.computeMatrices(projection, view, w, h);
			this.updateFrustum();
			view.invert(viewInverse);
			viewModel.fromMatrix(view);
			ready = true;
			sortByAlpha = false;
		}

		public void setViewSize(int w, int h) {
			projection.fromFrustum(0.0F, w, h, 0.0F, 1.0F, -1.0F, true);
			view.loadIdentity();
			view.scale(scaleX, scaleY, 1.0F);
			view.invert(viewInverse);
			viewModel.fromMatrix(view);
			ready = true;
			// Marks the layer as 2D, so it sorts with backToFront and fillCommand sets no depth
			// test.
			sortByAlpha = true;
		}

		public void setDefaultView() {
			projection.fromFrustum(0.0F, viewport[2], viewport[3], 0.0F, 1.0F, -1.0F, true);
			view.loadIdentity();

			// The default 2D view translates by the viewport shift, then scales by the zoom.
			if ((shiftX != 0.0F) || (shiftY != 0.0F)) {
				view.translate(shiftX, shiftY, 0.0F);
			}

			view.scale(scaleX, scaleY, 1.0F);
			view.invert(this.viewInverse);
			viewModel.fromMatrix(view);
			ready = true;
			sortByAlpha = true;
		}

		public void renderCommands(AdaGL gl, RenderFrame frame) {
			gl.checkStateApply();

			// Draw preview scene into shadow map
			if (!whiteMode) {
				RenderLayer parent = parentLayer;

				// The caster pass must run before the main loop, because that loop clears each
				// command's target, data and stages. Each caster leaves this layer's camera
				// through viewInverse and enters the shadow camera through parent.view, and is
				// drawn with true as its last argument.
				if (parent != null) {
					shadowMap.setParent(parent.targetTexture);
					blurMap.setParent(parent.blurTexture);
					parent.targetTexture.begin(gl);

					Matrix tmp = new Matrix();

					gl.clearColor(1.0F, 1.0F, 1.0F, 1.0F);
					gl.clear(AdaGL.AGL_COLOR_BUFFER_BIT | AdaGL.AGL_STENCIL_BUFFER_BIT | AdaGL.AGL_DEPTH_BUFFER_BIT);
					gl.setBlendMode(0);
					gl.setCullMode(0);
					gl.setTestMode(1);
					gl.checkStateApply();
					gl.setProjectionMatrix(parent.projection);

					for (int i = 0; i < parent.commands.size(); ++i) {
						ShaderParams cmd = (ShaderParams) parent.commands.get(i);
						viewInverse.mult(cmd.matrix, tmp);
						gl.setViewModelMatrix(parent.view.mult(tmp, tmp));
						((Mesh) cmd.target).draw(gl, (float[]) (cmd.data), (RenderStage[]) (cmd.stages), cmd.func, cmd.x, true);
					}

					parent.targetTexture.end(gl);

					// When setLayerTexture has assigned a blur texture, the result is blitted
					// through the "smblur" shader, using the blur kernel's VBO id as the variant.
					if (parent.blurTexture != null) {
						ShaderManager.setCurrentShaderName("smblur");
						ShaderManager.setCurrentVariant(parent.blurKernel.getVboId(gl));
						blitTexture(gl, parent.targetTexture, parent.blurTexture);
						ShaderManager.setCurrentShaderName(null);
						ShaderManager.setCurrentVariant(0);
					}
				}
			}

			// Caches the last uniform block and colour array applied, so consecutive commands that
			// share them skip re-uploading.
			UniformBlock active = null;
			float[] active2 = null;

			for (int i = 0; i < commands.size(); ++i) {
				ShaderParams cmd = (ShaderParams) commands.get(i);

				if (whiteMode) {
					cmd.blendMode = 2;
					cmd.cullMode = 2;
				}

				if (cmd.label != null) {
					ShaderManager.setCurrentShaderName(cmd.label);
				} else {
					ShaderManager.setCurrentShaderName(null);
				}

				if ((cmd.source != null) && (active != cmd.source)) {
					RenderLayer parent = parentLayer;

					// Mesh commands on a shadowed layer also get the shadow matrix, light
					// direction and blur scale uniforms, but only when the block changes.
					if ((parent != null) && (cmd.kind == KIND_MESH)) {
						gl.setUniMat(0, parent.blurMatrix);
						gl.setUniArg(5, parent.blurParams);
						gl.setUniArg(6, parent.blurScale);
					}

					cmd.source.applyTo(gl);
					active = cmd.source;
				}

				gl.setViewModelMatrix(cmd.matrix);

				if ((cmd.floats != null) && (active2 != cmd.floats)) {
					gl.setColor(cmd.floats);
					active2 = cmd.floats;
				}

				gl.setBlendMode(cmd.blendMode);
				gl.setCullMode(cmd.cullMode);
				gl.setTestMode(cmd.testMode);

				switch (cmd.kind) {
				case KIND_TEXT:
					((SpriteSheet) cmd.target).drawText(gl, (String) cmd.data, cmd.func, cmd.flag, cmd.ref, cmd.mask);
					break;
				case KIND_SPRITE:
					((SpriteSheet) cmd.target).drawParts(gl, cmd.func);
					break;
				case KIND_FONT:
					((TextLayout) cmd.target).renderRange(gl, (SpriteSheet) cmd.data, cmd.func, cmd.ref);
					break;
				case KIND_TEXT_FONT:
					((Font) cmd.target).drawString(gl, (String) cmd.data, cmd.func, cmd.ref, cmd.mask, cmd.flag, cmd.passOp, cmd.failOp, true);
					break;
				case KIND_MESH:
					((Mesh) cmd.target).draw(gl, (float[]) (cmd.data), (RenderStage[]) (cmd.stages), cmd.func, cmd.x, false);
					break;
				case KIND_PARTICLE:
					((ParticleEffect) cmd.target).render(gl, cmd.func, (SpriteSheet) cmd.data, cmd.flag, cmd.flipFlag);
					break;
				case KIND_RECT:
					Shapes.drawRect(gl, cmd.x, cmd.y, cmd.x2, cmd.y2, cmd.flag ? 6 : 2);
					break;
				case KIND_RECT_TILED:
					Shapes.drawCircle(gl, cmd.x, cmd.y, cmd.func, cmd.ref, cmd.mask, (cmd.flag ? 6 : 3));
					break;
				case KIND_POLYGON_QUAD:
					Shapes.drawLine(gl, cmd.x, cmd.y, cmd.x2, cmd.y2, cmd.width, cmd.height);
					break;
				case KIND_POLYLINE:
					float[] points = (float[]) cmd.target;
					boolean closePath = cmd.flag;
					Shapes.drawPolyline(gl, points, closePath ? 4 : 2);
					break;
				case KIND_CUSTOM_DRAWABLE:
					CustomDrawKt.drawCustomChecked(gl, cmd);
					break;
				case KIND_MASK_GRP:
					drawClipped(gl, frame, cmd.x, cmd.y, cmd.x2, cmd.y2, cmd.func, cmd.ref, cmd.mask, cmd.passOp, cmd.failOp);
					break;
				case KIND_MASK_START:
					gl.defineMask(cmd.func, cmd.ref, cmd.mask);
					break;
				case KIND_MASK_START_ALT:
					frame.pushMask(gl, cmd.func, cmd.ref);
					break;
				case KIND_MASK_GRP_END:
					frame.popMask(gl);
					break;
				case KIND_LAYER_QUAD_4:
					QuadBatch.submit(gl, (SpriteSheet) cmd.target, (float[]) cmd.data, cmd.func);
					break;
				case KIND_LAYER:
					gl.setBlendMode(0);
					gl.checkStateApply();
					frame.renderLayer(gl, (RenderLayer) cmd.target);
					// The nested layer applies its own blocks and colours, so both caches are
					// dropped and the next command re-uploads both.
					active = null;
					active2 = null;
					break;
				case KIND_TEXTURE_REGION:
					drawTextureCommand(gl, cmd);
					break;
				case KIND_TEXTURE_ID2:
					drawFramebufferCopy(gl, cmd);
					break;
				case KIND_TEXTURE_ID4:
					blitTexture(gl, (Space) cmd.target, (Space) cmd.data);
					break;
				default:
					break;
				}

				// Clears object references so pooled commands do not keep them after the frame.
				cmd.target = null;
				cmd.data = null;
				cmd.stages = null;
			}

			shadowMap.setParent(null);
			blurMap.setParent(null);
		}

		private void updateFrustum() {
			scratchA.fromMatrix(projection);
			scratchA.mult(view);
			culler.extractPlanes(scratchA);
		}

		public void pushMatrix() {
			// A push beyond 24 saved matrices is ignored, and popMatrix on an empty stack keeps
			// the current matrix.
			if (this.matrixTop < this.matrixStack.length) {
				this.matrixStack[(matrixTop++)].fromMatrix(viewModel);
			}
		}

		public void popMatrix() {
			if (this.matrixTop > 0) {
				this.viewModel.fromMatrix(this.matrixStack[--matrixTop]);
			}
		}

		public void sortCommands() {
			if (!sortByAlpha) {
				// 3D layers use frontToBack and 2D layers use backToFront.
				commands.mergeSort(0, commands.size(), frontToBack);
			} else {
				commands.mergeSort(0, commands.size(), backToFront);
			}
		}

		public void clearLayer() {
			sourceTexture = null;
			commands.clear();
			matrixTop = 0;
			drawCount = 0;
			nestCount = 0;
			parentLayer = null;
			targetTexture = null;
			blurTexture = null;
			ready = false;
		}
	}

	// Constants

	public static final boolean autoTest = Settings.getBoolean("AutoTest");
	/**
	 * Read once at class load. White mode sets each command's blend and cull mode to 2 and skips
	 * the shadow caster pass.
	 */
	public static final boolean whiteMode = Settings.getBoolean("White");

	private static final int KIND_RECT = 10;
	private static final int KIND_RECT_TILED = 11;
	private static final int KIND_POLYGON_QUAD = 12;
	private static final int KIND_POLYLINE = 13;
	private static final int KIND_TEXT = 20;
	private static final int KIND_SPRITE = 21;
	private static final int KIND_FONT = 30;
	private static final int KIND_TEXT_FONT = 31;
	private static final int KIND_MESH = 40;
	private static final int KIND_PARTICLE = 41;
	private static final int KIND_CUSTOM_DRAWABLE = 50;
	private static final int KIND_MASK_GRP = 51;
	private static final int KIND_MASK_START = 52;
	private static final int KIND_MASK_START_ALT = 53;
	private static final int KIND_MASK_GRP_END = 54;
	private static final int KIND_LAYER_QUAD_4 = 55;
	private static final int KIND_LAYER = 60;
	private static final int KIND_TEXTURE_REGION = 61;
	private static final int KIND_TEXTURE_ID2 = 62;
	private static final int KIND_TEXTURE_ID4 = 63;

	public static final float[] defaultColor = new float[] { 1.0F, 1.0F, 1.0F, 1.0F };

	/**
	 * The OpenGL stencil function values for GL_ALWAYS and GL_EQUAL.
	 */
	private static final int GL_ALWAYS = 519;
	private static final int GL_EQUAL = 514;

	private static ObjVector freeFrames = new ObjVector();
	private static ObjVector usedFrames = new ObjVector();

	static {
		// Two frames let one be built while the other is rendered.
		freeFrames.append(new RenderFrame());
		freeFrames.append(new RenderFrame());
	}

	private static final Object lock = new Object();

	private static int frameId;
	private static int frameMarker;
	public static Space shadowMap;
	public static Space blurMap;
	public static Space commonMap;
	public static Space postMap;
	private static int depthTest;
	private static int blendMode;
	private static boolean cullEnabled = true;
	private static String currentTag;
	private static int drawOrder;
	private static UniformBlock[] batchStack = new UniformBlock[4];
	private static float[] nearStack = new float[4];
	private static int[] stateStack = new int[16];
	private static RenderLayer[] layerStack = new RenderLayer[4];
	private static int drawCount;
	private static int bufferIndex;
	private static int[] viewport = new int[4];
	private static float[] billboardRect = new float[4];
	private static UniformBlock currentBatch;
	private static boolean batchDirty;
	private static float[] clearColor = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };

	private static float layerNear;
	/**
	 * At most 16 multipliers can be stacked, counting the neutral entry and one for each open
	 * pushLayer.
	 */
	private static float[][] colorStack = new float[16][];
	private static int colorDepth = 0;
	private static boolean frozen;
	private static boolean initialized;
	private static int layerCount;
	private static RenderFrame frame;
	private static RenderLayer layer;
	private static RenderFrame pendingFrame;
	private static int nestCount;
	private static boolean active;
	private static int maskDepth = 0;
	private static int idDepth;
	private static int[] idStack = new int[64];
	private static int[] maskStack = new int[4];
	private static float shiftX;
	private static float shiftY;
	private static float scaleX;
	private static float scaleY;
	/**
	 * resetState sets keyShifts and refills keyCounts with 1. keyCounts holds the per-depth group
	 * counters for updateSortKey.
	 */
	private static int[] keyShifts = new int[4];
	private static int[] keyCounts = new int[4];
	private static int stencilRef;
	private static boolean suspended;
	private static boolean inBillboard;
	private static ScriptVm renderer;
	private static long sortKey;

	private static core.Comparable frontToBack = new RenderOrderComparator();
	private static core.Comparable backToFront = new RenderKeyComparator();
	private static int fontId;
	private static int textSize;
	private static int textColor;
	private static int textColor2;
	private static boolean textSpaced;
	private static int textMode;
	private static Matrix scratchA = new Matrix();
	private static Matrix scratchB = new Matrix();
	private static Camera camera = new Camera();

	private static ScriptValue[][] ringBuffers;

	static {
		ringBuffers = new ScriptValue[6][];

		for (int i = 0; i < ringBuffers.length; ++i) {
			ringBuffers[i] = new ScriptValue[] { new ScriptValue() };
		}
	}

}
