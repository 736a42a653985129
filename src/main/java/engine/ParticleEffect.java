/*
 * Builds particle effects from templates read from ".pe" resources, caches them, and renders them
 * by filling render batches that the active shader draws. obtain loads or reuses a
 * ParticleTemplate through templateCache, then finds or creates a ParticleEffect in effectCache.
 * The constructor takes particles from one static pool and gives each a start time, life span and
 * loop period. render turns the frame number into each particle's age, reinitializes looping or
 * emitter-following particles, and passes (index, age) pairs to drawBatches. release returns
 * pooled particles and queues the effect, and flushPending later deletes its GL buffers. All
 * effects share the static scratch vectors, matrices and arrays, so calls must not overlap.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.CacheEntry;
import common.Checksum;
import common.IntKey;
import common.RenderBatch;
import common.ResourceCache;
import common.StateKey;

import core.Matrix;
import core.ObjVector;
import core.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public final class ParticleEffect implements CacheEntry
{
	/**
	 * Shared by every effect. When no slot is free, acquireParticle asks effectCache to evict an
	 * entry.
	 */
	private static final int POOL_SIZE = 10485;
	/**
	 * Sized for createVertexBuffer: 92 quads × 6 vertices × 4 floats × 4 bytes = 8832 bytes.
	 */
	private static final ByteBuffer vertexBuffer = Checksum.allocateBuffer(8832);

	/**
	 * Reset and refilled by obtain for effects keyed only by template id. It is reused on each
	 * call, so new effects get their own copy of the key.
	 */
	private static final StateKey keyFactory = new StateKey(1);
	/**
	 * Mutable lookup key reused for every templateCache.get. ParticleTemplate.equals casts its
	 * argument to IntKey.
	 */
	private static final IntKey templateKey = new IntKey(0);
	/**
	 * Fixed direction rotations used by updateParticle when spaceMode is 1: -90° about z here and
	 * 90° about x below.
	 */
	private static final Matrix zRotation = new Matrix();
	private static final Matrix xRotation = new Matrix();
	private static final ResourceCache effectCache;
	private static final ResourceCache templateCache;
	private static final Particle[] particlePool;
	/**
	 * Stack of free pool slots, with freeCount as its height. acquireParticle pops from it and
	 * recycleParticle pushes onto it.
	 */
	private static final int[] freeIndices;
	private static int freeCount;
	private static final ObjVector batchList;
	/**
	 * Scratch list of (particle index, age) pairs filled by render. 1024 floats hold 512 pairs.
	 */
	private static final float[] particleData;
	// Released effects whose GL buffers still have to be deleted
	private static final ObjVector pendingRelease;
	/**
	 * Scratch values written by the template's pick methods, initParticle and updateParticle, and
	 * read right after.
	 */
	private static final Vector3 tmpPosition;
	private static final Vector3 tmpDirection;
	private static final Vector3 tmpVector;
	private static final Matrix tmpModelMatrix;
	private static final Matrix tmpEmitterMatrix;
	private static final Matrix tmpViewMatrix;
	private static final Random random;
	static
	{
		zRotation.rotate(-90, 0, 0, 1);
		xRotation.rotate(90, 1, 0, 0);
		effectCache = new ResourceCache(0x80000, 0x100000); // 512K/1M
		templateCache = new ResourceCache(0x20000, 0x40000); // 128K/256K
		particlePool = new Particle[POOL_SIZE];
		freeIndices = new int[POOL_SIZE];
		// Every slot starts free. Each Particle stores its own slot so it can be pushed back
		// later.
		for (int i = 0; i < POOL_SIZE; ++i)
		{
			particlePool[i] = new Particle(i);
			freeIndices[i] = i;
		}
		freeCount = POOL_SIZE;
		batchList = new ObjVector();
		particleData = new float[1024];
		pendingRelease = new ObjVector();
		tmpPosition = new Vector3();
		tmpDirection = new Vector3();
		tmpVector = new Vector3();
		tmpModelMatrix = new Matrix();
		tmpEmitterMatrix = new Matrix();
		tmpViewMatrix = new Matrix();
		random = new Random();
	}

	/**
	 * A vboId of 0 means no vertex buffer exists yet, and drawBatches then creates one.
	 */
	private int vaoId, vboId;
	/**
	 * Frame count at the last obtain. isExpired compares against it.
	 */
	private int lastUsedTime;
	/**
	 * Frame of the previous render for relativeSpeed 1. A gap of more than 150 frames discards the
	 * carried movement.
	 */
	private int lastFrame;
	/**
	 * Reserved in the constructor, returned in release, and reported to the cache as this entry's
	 * size.
	 */
	private int vertexMemory;
	private int indexMemory;
	private boolean hasLastPosition;

	private StateKey key;

	private ParticleTemplate template;

	/**
	 * Allocated only for relativeSpeed 1 or loopEmit templates. lastPosition is the emitter origin
	 * after the model transform, positionDelta is its movement since the last render, and
	 * prevPosition is scratch.
	 */
	private Vector3 lastPosition;
	private Vector3 positionDelta;
	private Vector3 prevPosition;

	// Linear interpolation on a 101-entry curve, percent in [0, 100]
	private float sampleCurve(float[] curve, float percent)
	{
		// Example: percent 37.4 gives index 37 and returns curve[37] + 0.4 × (curve[38] −
		// curve[37]). Percent 100 or more returns curve[100].
		int index = (int)percent;
		if (index < 100)
		{
			float head = curve[index ];
			return head + (curve[index+1] - head) * (percent - index);
		}
		else
			return curve[100];
	}

	/**
	 * Reads the (index, age) pair at particleData[i], writes 8 floats for that particle from idx,
	 * and returns the next free index. For example, idx 24 returns 32.
	 */
	private int writeParticleVertices(float[] buffer, int idx, int i, float scale, float alpha, boolean runtime, boolean flag)
	{
		Particle particle = particles[(int)particleData[i + 0]];
		float time = particleData[i + 1];
		// Percent of life elapsed. For example, age 0.5 of a 2.0 life span gives 25.
		float percent = time / particle.lifeSpan * 100.0f;
		// At runtime quad is -1. It flips y and the linear force term.
		float quad = runtime ? -1 : 1;
		// shapeType 1 uses the render scale. Otherwise the particle weight is used, which is 1
		// after initParticle or the scale passed to updateParticle.
		float mult = template.shapeType == 1 ? scale : particle.weight;
		float size = (template.colorCurve.length > 0 ? particle.scale * sampleCurve(template.colorCurve, percent) : particle.scale) * mult;
		float rotation = (template.rotationCurve.length > 0 ? particle.alpha * sampleCurve(template.rotationCurve, percent) : particle.alpha) * alpha;
		// With a sizeCurve, the travel time becomes lifeSpan × curve value / ~100, so a curve
		// value of 50 moves the particle as if half its life had passed. Without one, the real age
		// is used.
		float duration = template.sizeCurve.length > 0 ? particle.lifeSpan * 0.010001f * sampleCurve(template.sizeCurve, percent) : time;
		float px = particle.posX + (flag ? -particle.velX : particle.velX) * duration;
		float py = particle.posY + particle.velY * duration * quad;
		float pz = particle.posZ + particle.velZ * duration;

		// Cone emitters (directionType 0) push the particle outward along its emit direction by
		// radiusMax × weight.
		float diff = template.radiusMax * particle.weight;
		if (diff != 0 && template.directionType == 0)
		{
			px += particle.dirX * diff;
			py += particle.dirY * diff * quad;
			pz += particle.dirZ * diff;
		}

		if (template.spaceMode != 0)
		{
			if (template.spaceMode == 2)
			{
				// spaceMode 2 adds a displacement that is linear in age (forceDamping) plus
				// quadratic (forceStrength × 50 × age²). The quadratic part is divided by scale
				// unless relativeSpeed is 1.
				float internal = quad * template.forceDamping * time + template.forceStrength * 50f * time * time / (template.relativeSpeed == 1 ? 1.0f : scale);
				if (template.applyX != 0)
					px += internal;
				if (template.applyY != 0)
					py += internal * quad * (template.shapeType == 0 ? -scale : scale);
				if (template.applyZ != 0)
					pz += internal;
			}

			if (template.spaceMode == 3)
			{
				// spaceMode 3 treats the same expression as an angle in degrees. The point is
				// moved into start-position terms, rotated about the origin on each enabled axis
				// in the order x, y, z, then moved back.
				double first = quad * template.forceDamping * time + template.forceStrength * 50f * time * time;
				if (template.shapeType == 0)
					first = -first;
				float alphaPI = (float)Math.sin(Math.toRadians(first));
				float alphaCOS = (float)Math.cos(Math.toRadians(first));

				float x = px + (particle.startX - particle.posX);
				float y = py + (particle.startY - particle.posY);
				float z = pz + (particle.startZ - particle.posZ);

				// x-axis
				if (template.applyX != 0)
				{
					float newResult = y * alphaCOS - z * alphaPI;
					z = y * alphaPI + z * alphaCOS;
					y = newResult;
				}

				// y-axis
				if (template.applyY != 0)
				{
					float newResult = x * alphaCOS - z * alphaPI;
					z = x * alphaPI + z * alphaCOS;
					x = newResult;
				}

				// z-axis
				if (template.applyZ != 0)
				{
					float newResult = x * alphaCOS - y * alphaPI;
					y = x * alphaPI + y * alphaCOS;
					x = newResult;
				}

				px = x + (particle.posX - particle.startX);
				py = y + (particle.posY - particle.startY);
				pz = z + (particle.posZ - particle.startZ);
			}
		}

		// Eight floats per particle: the position, then for spawnMode 0 the values (1, offset
		// term, size, rotation, 0), and otherwise (size, velocity xyz, rotation).
		buffer[idx++] = px;
		buffer[idx++] = py;
		buffer[idx++] = pz;
		if (template.spawnMode == 0)
		{
			buffer[idx++] = 1.0f;
			float current = (template.alphaCurve.length > 0 ? particle.lifeSpan * 0.010001f * sampleCurve(template.alphaCurve, percent) : time);
			// Grows linearly with time, which is remapped through alphaCurve when that curve is
			// present.
			buffer[idx++] = particle.offsetX + particle.offsetY * current;
			buffer[idx++] = size;  // scale
			buffer[idx++] = rotation; // rotation
			buffer[idx++] = 0;
		}
		else
		{
			buffer[idx++] = size;
			buffer[idx++] = particle.velX;
			buffer[idx++] = particle.velY;
			buffer[idx++] = particle.velZ;
			buffer[idx++] = rotation;
		}
		return idx;
	}

	/**
	 * Always writes the 24-float header at the start of the buffer, ignoring idx. It returns 24 so
	 * particle vertices follow directly. Slots 8, 12, 16 and 20 begin the pairs (0,1), (0,3),
	 * (2,3) and (2,1).
	 */
	private int writeEmitterUniforms(float[] buffer, int idx, boolean runtime)
	{
		buffer[0] = template.uvRect[0];
		buffer[1] = template.uvRect[1];
		buffer[2] = template.uvRect[2];
		buffer[3] = template.uvRect[3];
		buffer[4] = template.colorSeed;
		buffer[5] = template.columns;
		// Slot 6 carries the same sign as quad in writeParticleVertices: -1 outside runtime and 1
		// at runtime.
		if (!runtime)
		{
			buffer[6] = -1;
			buffer[7] = 0;
		}
		else
		{
			buffer[6] = 1;
			buffer[7] = 0;
		}
		buffer[8]  = 0;
		buffer[9]  = 1;
		buffer[12] = 0;
		buffer[13] = 3;
		buffer[16] = 2;
		buffer[17] = 3;
		buffer[20] = 2;
		buffer[21] = 1;
		return 24;
	}

	/**
	 * Reads the resource only on a cache miss. Refreshing createdTime keeps the template from
	 * expiring in the current frame.
	 */
	private static ParticleTemplate loadTemplate(int id)
	{
		ParticleTemplate template =
			(ParticleTemplate)
			templateCache.get(
			templateKey.setValue(id));
		if (template == null)
		{
			template = new ParticleTemplate(id);
			templateCache.put(template);
		}
		template.createdTime = EngineBase.getFrameCount();
		return template;
	}

	public static ParticleEffect obtain(StateKey stateKey)
	{
		ParticleTemplate template = loadTemplate(stateKey.peek());
		// These effects share one instance per template id, whatever other state the caller's key
		// holds.
		if (template.relativeSpeed == 0 && !template.loopEmit)
			// Independent coordinate effect does not vary with position, so only as a state key
			stateKey = ParticleEffect.keyFactory.reset().push(stateKey.peek());
		ParticleEffect effect = (ParticleEffect)effectCache.get(stateKey);
		if (effect == null)
		{
			// The key is copied because both the caller's key and keyFactory can change after this
			// call.
			effect = new ParticleEffect(
				new StateKey(stateKey));
			effectCache.put(effect);
		}
		// Marks the effect as used this frame so isExpired returns false until the frame count
		// moves on.
		effect.lastUsedTime = EngineBase.getFrameCount();
		return effect;
	}

	public static void clearCache()
	{
		effectCache.clear();
	}

	public static void flushPending(AdaGL gl)
	{
		// This is the same lock release uses to append, so no entry is added while the list is
		// walked and cleared.
		synchronized (pendingRelease)
		{
			for (int i=0; i<pendingRelease.size(); ++i)
			{
				ParticleEffect effect = (ParticleEffect)pendingRelease.get(i);
				effect.deleteBuffers(gl);
			}
			pendingRelease.clear();
		}
	}

	// Translate each particle into vertex data, then batch it.
	private void drawBatches(AdaGL gl, SpriteSheet texture, int count, float scale, float alpha, boolean runtime)
	{
		// Reused on every call. render hands it to the shader right after this method returns.
		batchList.clear();
		// Mirrors x velocity for runtime, shapeType 0, emitter-following effects.
		boolean flag = runtime && template.shapeType == 0 && template.relativeSpeed == 1;
		// Independent-coordinate effects at runtime draw at scale 1. Other effects use the model
		// scale.
		float alphaPI = (template.relativeSpeed == 0 && runtime) ? 1f : scale;
		int vertex = 0, end = 0;
		RenderBatch batch = null;
		for (int i=0; i<count; i+=2) // i+=2 -> id, age
		{
			if (batch == null)
			{
				batch = RenderBatch.acquire();
				batchList.append(batch);
				// A new batch gets its 24-float header and the frame values of its next 92
				// particles at once. Particle vertices then start at float 24.
				vertex = writeEmitterUniforms(batch.particleData, count, runtime);
				writeParticleSizes(batch.frames, i, count);
				end = 0;
			}

			vertex = writeParticleVertices(batch.particleData, vertex, i, alphaPI, alpha, runtime, flag);
			end++;

			// Close the batch when it is full or at the last particle
			if (end == 92 || i == count - 2)
			{
				// Example: 200 particles (count 400) give batches of 92, 92 and 16.
				batch.particleCount = end;
				batch = null;
			}
		}

		int textureId = texture.getVboId(gl);
		int texFallbackId = texture.getFallbackVboId(gl);
		// Created lazily. This also happens again after deleteBuffers has reset vboId to 0.
		if (vboId == 0)
			createVertexBuffer(gl);
		for (int i=0; i<batchList.size(); ++i)
		{
			batch = (RenderBatch)batchList.get(i);
			// Every batch gets the same emitter matrix, which render set to identity or to the
			// model rotation.
			tmpEmitterMatrix.toFloatArray(batch.matrices, 0, true);
			batch.shapeType = template.shapeType;
			batch.spawnMode = template.spawnMode;
			batch.texture = textureId;
			batch.maskTexture = texFallbackId;
			batch.vertexBuffer = vboId;
			batch.vertexArray = vaoId;
		}
	}

	private Particle[] particles;

	/**
	 * Pops a free slot. If the pool is empty, it first asks effectCache to evict one entry and
	 * throws EngineException if evict reports fewer than one.
	 */
	private static Particle acquireParticle()
	{
		if (freeCount < 1)
		{
			if (effectCache.evict(1) < 1)
				throw new EngineException("Particle item not enough");
		}
		int index = freeIndices[--freeCount];
		Particle particle = particlePool[index];
		return particle;
	}

	private static void recycleParticle(Particle particle)
	{
		freeIndices[freeCount++] = particle.index;
	}

	/**
	 * Writes one frame value per particle for at most 92 pairs starting at pair offset i. Example
	 * for mode 2: age 0.75, life 1 and frameCount 2 give 1.5 % 1 = 0.5, and colorSeed 8 then gives
	 * frame 4.
	 */
	private void writeParticleSizes(float[] buffer, int i, int end)
	{
		// Sprite sheet animation (random or sequential)
		for (int n=0; i<end && n<92; ++n, i+=2)
		{
			int pid = (int)particleData[i + 0];
			if (template.randomColorMode == 2)
			{
				float delta = particleData[i + 1] / particles[pid].lifeSpan;
				delta *= template.frameCount;
				delta = delta % 1;
				buffer[n] = (int)(template.colorSeed * delta);
			}
			else buffer[n] = (int)particles[pid].initialAngle;
		}
	}

	public static void releaseAll(AdaGL gl)
	{
		effectCache.clear();
		flushPending(gl);
	}

	/**
	 * Builds fixed geometry for 92 slots. Slot i has six vertices (2i, corner, x, y) forming the
	 * triangles 0-1-2 and 0-2-3.
	 */
	private void createVertexBuffer(AdaGL gl)
	{
		float offsetX0 = SpriteSheet.getEdgeOffset(template.texture, template.spawnOffsetX);
		float offsetY0 = -SpriteSheet.getEdgeOffsetY(template.texture, template.spawnOffsetY);
		// The quad spans offsetX0..offsetX1 horizontally and offsetY0..offsetY1 vertically.
		float offsetX1 = template.spawnOffsetX + offsetX0;
		float offsetY1 = offsetY0 - template.spawnOffsetY;
		((Buffer)vertexBuffer).clear();
		for (int i = 0; i < 92; ++i)
		{
			float id = i * 2f;
			vertexBuffer.putFloat(id).putFloat(0).putFloat(offsetX0).putFloat(offsetY0);
			vertexBuffer.putFloat(id).putFloat(1).putFloat(offsetX0).putFloat(offsetY1);
			vertexBuffer.putFloat(id).putFloat(2).putFloat(offsetX1).putFloat(offsetY1);

			vertexBuffer.putFloat(id).putFloat(0).putFloat(offsetX0).putFloat(offsetY0);
			vertexBuffer.putFloat(id).putFloat(2).putFloat(offsetX1).putFloat(offsetY1);
			vertexBuffer.putFloat(id).putFloat(3).putFloat(offsetX1).putFloat(offsetY0);
		}
		((Buffer)vertexBuffer).flip();
		vboId = SpriteSheet.uploadVertexBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, vertexBuffer);
	}

	private void deleteBuffers(AdaGL gl)
	{
		// One array holds both names: vertex array deletion reads from offset 1 and buffer
		// deletion from offset 0.
		int[] buffers = { vboId, vaoId };
		gl.deleteVertexArrays(1, buffers, 1);
		gl.deleteBuffers(1, buffers, 0);
		vboId = 0;
		// With particles null, render returns at once.
		particles = null;
	}

	public ParticleEffect(StateKey key)
	{
		template = loadTemplate(key.peek());
		if (template.relativeSpeed == 1 || template.loopEmit)
		{
			lastPosition = new Vector3();
			positionDelta = new Vector3();
			prevPosition = new Vector3();
		}

		// Number of emission rows. Example: emitterLength 2, emitterWidth 0.5 and emitInterval 1
		// give ceil(2.5) = 3.
		int maxRows = (int)Math.ceil((template.emitterLength + template.emitterWidth) / template.emitInterval);
		// Particle slots allotted. Example: emitRadius 10, emitHeight 2, speedMax 1 and 3 rows
		// give 36.
		int totalParticles = (int)((template.emitRadius + template.emitHeight) * template.speedMax * maxRows);
		particles = new Particle[totalParticles];
		int rowIndex = 1;
		float interp = 0;
		for (int i=0; i<totalParticles; ++i)
		{
			// Random time interval before the next particle of the row
			float timeInterval = 1f / (template.emitRadius - template.emitHeight + random.nextFloat() * template.emitHeight * 2);
			if (template.fixedDirection)
				timeInterval = 0.0f;
			Particle particle = particles[i] = acquireParticle();
			particle.period = template.emitInterval * maxRows;
			particle.startTime = (rowIndex - 1) * template.emitInterval + interp;
			// Life span is drawn from emitterLength ± emitterWidth.
			particle.lifeSpan = template.emitterLength - template.emitterWidth + random.nextFloat() * 2 * template.emitterWidth;
			particle.started = 0;
			if (template.relativeSpeed != 1 && !template.loopEmit)
				template.initParticle(particle); // Static effects are initialized once here, not during rendering.

			interp += timeInterval;
			// A row closes once its accumulated time reaches speedMax. After the last row the loop
			// stops, and later slots stay null, which render and release both handle.
			if (interp >= template.speedMax)
			{
				if (rowIndex < maxRows)
				{
					rowIndex++;
					interp = 0;
				}
				else break;
			}
		}
		// Budget estimate: 100 per particle plus 1024, returned in release.
		vertexMemory = totalParticles * 100 + 1024;
		indexMemory = 7168;
		this.key = key;

		MemoryBudget.reserve(vertexMemory);
		VideoMemory.reserve(indexMemory);
	}

	// WARNING: NOT SUPPORT REENTRY
	public void render(AdaGL gl, int frame, SpriteSheet texture, boolean runtime, boolean prepare)
	{
		float alpha = gl.getColor()[3];
		// Skipped after deleteBuffers has run or when the current color is almost fully
		// transparent.
		if (particles == null || alpha < 0.010001f) return;

		tmpModelMatrix.fromMatrix(
			template.relativeSpeed == 1 ? gl.getModelMatrix() :
			gl.getViewModelMatrix());
		tmpModelMatrix.getScale(tmpVector);
		// Largest axis scale. For example, (2, 3, 1) gives 3.
		float scale = Math.max(tmpVector.x, Math.max(tmpVector.y, tmpVector.z));
		tmpEmitterMatrix.loadIdentity();
		if (template.relativeSpeed == 1)
		{
			// Movement is carried over only when a previous position exists and at most 150 frames
			// have passed.
			if (hasLastPosition && Math.abs(lastFrame - frame) <= 150)
			{
				prevPosition.set(lastPosition);
				tmpModelMatrix.transform(lastPosition.set(0, 0, 0));
				positionDelta.set(lastPosition).sub(prevPosition);
			}
			else // First use or a jump in time: no movement is carried over
			{
				tmpModelMatrix.transform(lastPosition.set(0, 0, 0));
				positionDelta.set(0, 0, 0);
				hasLastPosition = true;
			}
			lastFrame = frame;

			// Keep the rotation of the model for the sprite surface
			if (template.shapeType == 0)
			{
				tmpViewMatrix.fromMatrix(gl.getModelMatrix());
				tmpViewMatrix.getRotation(tmpVector);
				tmpEmitterMatrix.setRotation(tmpVector.x, tmpVector.y, tmpVector.z);
			}

			// World coordinates remain unchanged
			gl.pushMatrix();
			// Particles already hold world positions from updateParticle, so they are drawn with
			// an identity matrix.
			gl.loadIdentity();
		}

		int blend = gl.getBlendMode();
		// Additive templates switch to blend mode 2, and the previous mode is restored at the end.
		boolean needResetBlendMode = template.additiveBlend == 1 && blend != 2;
		if (needResetBlendMode)
			gl.setBlendMode(2);
		boolean dynamic = template.relativeSpeed == 1 || template.loopEmit;
		float transMult = 1f / template.duration + 0.001f;
		// Example: duration 100 and frame 500 give transMult 0.011 and transWave ≈ 0.055.
		float transWave = frame * 0.010001f * transMult;

		float[] data = particleData;
		int idx = 0;
		for (int i=0; i<particles.length; ++i)
		{
			// speedMin delays the whole effect.
			float current = transWave - template.speedMin;
			Particle particle = particles[i];
			// The slots fill from the front, so the first null ends the live particles.
			if (particle == null) break;
			if (current < particle.startTime) continue;
			// Age within the current loop. For example, current 5, startTime 1 and period 3 give
			// 1.
			float fa = (current - particle.startTime) % particle.period;
			if (!(fa <= particle.lifeSpan))
			{
				// Dynamic particles past their life are marked unstarted so they are reinitialized
				// when their next loop begins.
				if (dynamic) particle.started = 0;
				continue;
			}
			// Dynamic emitters reinitialize a particle at the start of its life
			if (dynamic && (fa <= transMult || particle.started == 0 || frame == 0))
			{
				// Without prepare, particles that need initialization are hidden for this frame.
				if (!prepare) continue;
				template.initParticle(particle);
				if (template.relativeSpeed == 1)
				{
					// prevPosition is reused as scratch: positionDelta scaled by fa × duration is
					// subtracted from the transformed start position.
					template.updateParticle(particle, scale, prevPosition.set(positionDelta).mult(fa * template.duration), runtime);
				}
				particle.started = 1.0f;
			}
			data[idx++] = i;  // id
			data[idx++] = fa; // age
		}

		// Emit and draw particle batch
		if (idx > 0)
		{
			// Only visible particles are batched and drawn.
			drawBatches(gl, texture, idx, scale, alpha, runtime);
			ShaderManager.getActiveShader().draw(gl, batchList);
		}
		if (needResetBlendMode)
			gl.setBlendMode(blend);
		if (template.relativeSpeed == 1)
			gl.popMatrix();
	}

	public SpriteSheet getMaterial()
	{
		return SpriteSheet.loadSheet(template.textureName);
	}

	public int getEmitterType()
	{
		// Returns relativeSpeed: 1 means the effect follows the model matrix, and 0 means an
		// independent-coordinate effect.
		return template.relativeSpeed;
	}

	@Override
	public boolean isExpired() { return lastUsedTime < EngineBase.getFrameCount(); }

	@Override
	public int getMemorySize()
	{
		return vertexMemory;
	}

	@Override
	public boolean equals(Object other)
	{
		// Delegates to the key, so the cache can compare a stored effect with a lookup StateKey.
		return key.equals(other);
	}

	@Override
	public void release()
	{
		// Gives slots back to the pool and returns the budgets. GL deletion is queued for
		// flushPending, and particles stays set until then.
		for (int i=0; i<particles.length; ++i)
		{
			Particle particle = particles[i];
			if (particle != null)
				recycleParticle(particle);
		}

		MemoryBudget.restore(vertexMemory);
		VideoMemory.release(indexMemory);
		vertexMemory = 0;
		indexMemory = 0;

		synchronized (pendingRelease)
		{
			pendingRelease.append(this);
		}
	}

	@Override
	public int hashCode()
	{
		return key.hashCode();
	}

	/**
	 * Pooled per-particle state. index is the particle's fixed slot in particlePool, and the other
	 * fields are overwritten by initParticle and updateParticle.
	 */
	private static class Particle
	{
		public Particle(int index_) { index = index_; }

		public float initialAngle; // start frame

		//              current position   start position
		public float posX, posY, posZ, startX, startY, startZ;

		//               velocity,       emit direction
		public float velX, velY, velZ, dirX, dirY, dirZ, speed;

		// loop period, first start time, life span
		public float period, startTime, lifeSpan;

		/**
		 * started 0 means the particle needs initialization. scale and alpha hold values that
		 * initParticle draws from the rotation and gravity settings.
		 */
		public float started, offsetX, offsetY, scale, weight, alpha;

		public int index;
	}

	/**
	 * Effect settings parsed from a ".pe" resource and cached by id. It also creates and moves
	 * individual particles using the static scratch vectors.
	 */
	private static class ParticleTemplate implements CacheEntry
	{
		public ParticleTemplate(int id)
		{
			// Any read or parse failure is printed and rethrown as EngineException.
			try { init(id); }
			catch (Exception e)
			{
				e.printStackTrace(System.out);
				throw new EngineException("Don't load particle " + id);
			}
		}

		private void init(int id) throws IOException
		{
			String path = Checksum.getResourcePath(id, ".pe");
			DataInputStream stream = new DataInputStream(new BufferedInputStream(
				AdaIO.getResourceContent(path)));
			int version = stream.readInt();
			// Fields are read in a fixed order after the version check, so the layout must match
			// exactly.
			if (version != 0x6e)
				throw new EngineException("Particle version error " + path);
			duration = stream.readInt();
			shapeType = stream.readInt();
			directionType = stream.readInt();     // 0(cone) 1(circle) 2(box)
			radiusMax = stream.readFloat();
			radiusMin = stream.readFloat();
			emitRadius = stream.readFloat();
			emitHeight = stream.readFloat();
			loopEmit = stream.readBoolean();
			fixedDirection = stream.readBoolean();
			speedMin = stream.readFloat();
			speedMax = stream.readFloat();
			emitInterval = stream.readFloat();

			// Lifespan: emitterLength +- emitterWidth
			emitterLength = stream.readFloat();
			emitterWidth = stream.readFloat();

			coneAngle = stream.readFloat();
			coneSpread = stream.readFloat();
			additiveBlend = stream.readInt();
			relativeSpeed = stream.readInt();
			spawnMode = stream.readInt();
			textureName = stream.readUTF();
			frameIndex = stream.readInt();
			randomColorMode = stream.readInt(); // 1(random start frame) 2(frame follows life)
			frameCount = stream.readInt();
			colorSeed = stream.readInt();
			columns = stream.readInt();

			uvRect = new float[6];
			SpriteSheet sheet = SpriteSheet.loadSheet(textureName);
			sheet.getFrameRect(frameIndex, uvRect);
			// Turns the frame rectangle into a width and height, then divides it into one cell:
			// width / columns and height / ceil(colorSeed / columns). For example, colorSeed 8
			// with columns 3 gives 3 rows.
			uvRect[2] -= uvRect[0];
			uvRect[3] -= uvRect[1];
			uvRect[2] /= columns;
			uvRect[3] /= Math.ceil(colorSeed / (float)columns);

			texture = stream.readInt();
			spawnOffsetX = stream.readFloat();
			spawnOffsetY = stream.readFloat();
			// Each curve is prefixed by a short length. An empty curve is ignored, while a
			// non-empty one is read by sampleCurve up to index 100.
			sizeCurve = new float[stream.readShort()];
			for (int i = 0; i < sizeCurve.length; ++i)
				sizeCurve[i] = stream.readFloat();

			lifeMin = stream.readFloat();
			lifeMax = stream.readFloat();
			spreadX = stream.readFloat();
			spreadXJitter = stream.readFloat();
			alphaCurve = new float[stream.readShort()];
			for (int i = 0; i < alphaCurve.length; ++i)
				alphaCurve[i] = stream.readFloat();

			velocityDirX = stream.readFloat();
			velocityDirY = stream.readFloat();
			colorCurve = new float[stream.readShort()];
			for (int i = 0; i < colorCurve.length; ++i)
				colorCurve[i] = stream.readFloat();
			rotationStart = stream.readFloat();
			rotationJitter = stream.readFloat();
			rotationCurve = new float[stream.readShort()];
			for (int j = 0; j < rotationCurve.length; ++j)
				rotationCurve[j] = stream.readFloat();

			gravityX = stream.readFloat();
			gravityY = stream.readFloat();

			// Advanced
			spaceMode =    stream.readInt();
			forceStrength = stream.readFloat();
			forceDamping =   stream.readFloat();
			applyX = stream.readInt();
			applyY = stream.readInt();
			applyZ = stream.readInt();

			// Matches the restore in release.
			MemoryBudget.reserve(getMemorySize());
			key = id;
			stream.close();
		}

		@Override
		public boolean isExpired() { return createdTime < EngineBase.getFrameCount(); }

		@Override
		public int getMemorySize() { return 1024; }

		@Override
		public boolean equals(Object other)
		{
			// Lookups come through templateKey, so the argument is an IntKey.
			IntKey key_ = (IntKey)other;
			return key == key_.value;
		}

		@Override
		public int hashCode() { return key; }

		@Override
		public void release() { MemoryBudget.restore(getMemorySize()); }

		private void pickConeDirection()
		{
			// The angle lies in [-coneAngle, coneAngle]. cos holds its sine and sin its cosine, so
			// the direction tilts from +y toward +x.
			double rad = (float)Math.toRadians(coneAngle * 2 * random.nextFloat() - coneAngle);
			float cos = (float)Math.sin(rad);
			float sin = (float)Math.cos(rad);

			// The cone angle tilts the emit direction, the spread adds a second tilt out of the plane
			if (shapeType == 1)
			{
				rad = (float)Math.toRadians(coneSpread * 2 * random.nextFloat() - coneSpread);
				tmpDirection.set(cos * (float)Math.cos(rad), sin, (float)Math.sin(rad));
			}
			else
				tmpDirection.set(cos, sin, 0);
			tmpPosition.set(0, 0, 0);
			tmpDirection.normalize();
		}

		/**
		 * A random angle and a radius between radiusMin and radiusMax. shapeType 1 uses the xz
		 * plane and other shapes use the xy plane. The direction points up.
		 */
		private void pickCirclePosition()
		{
			float degree = (float)Math.toRadians(random.nextFloat() * 360);
			float length = radiusMin + random.nextFloat() * (radiusMax - radiusMin);
			float x = (float)Math.cos(degree) * length;
			float z = (float)Math.sin(degree) * length;
			if (shapeType == 1)
				tmpPosition.set(x, 0, z);
			else
				tmpPosition.set(x, z, 0);
			tmpDirection.set(0, 1, 0);
		}

		private void pickBoxPosition()
		{
			// x lies in [-radiusMax, radiusMax] and the second axis in [-radiusMin, radiusMin].
			float x = -radiusMax + random.nextFloat() * radiusMax * 2;
			float z = -radiusMin + random.nextFloat() * radiusMin * 2;
			if (shapeType == 1)
				tmpPosition.set(x, 0, z);
			else
				tmpPosition.set(x, z, 0);
			tmpDirection.set(0, 1, 0);
		}

		/**
		 * Each drawn value is base ± jitter. For example, rotationStart 1 with rotationJitter 0.2
		 * falls in [0.8, 1.2).
		 */
		public void initParticle(Particle particle)
		{
			float offsetX = 0.0f;
			float offsetY = 0.0f;
			float rotation = 0.0f;
			float gravity =  0.0f;
			if (spawnMode == 0)
				offsetX = spreadX - spreadXJitter + random.nextFloat() * 2 * spreadXJitter;
			if (spawnMode == 0)
				offsetY = velocityDirX - velocityDirY +random.nextFloat() * 2 * velocityDirY;
			rotation += rotationStart - rotationJitter + random.nextFloat() * 2 * rotationJitter;
			gravity += gravityX - gravityY + random.nextFloat() * 2 * gravityY;
			// Any other directionType leaves the scratch vectors from the previous call.
			switch (directionType)
			{
				case 0:
					pickConeDirection();
					break;
				case 1:
					pickCirclePosition();
					break;
				case 2:
					pickBoxPosition();
					break;
			}
			float speed = lifeMin - lifeMax + random.nextFloat() * 2 * lifeMax;
			tmpVector.set(tmpDirection);
			// Only relativeSpeed 0 bakes speed into velocity. Following effects keep a unit
			// direction and speed, and updateParticle scales them later.
			if (relativeSpeed == 0)
				tmpVector.mult(speed);
			particle.initialAngle = randomColorMode == 1 ? Checksum.randomInt(colorSeed) : 0;
			particle.startX = tmpPosition.x;
			particle.startY = tmpPosition.y;
			particle.startZ = tmpPosition.z;
			particle.posX = tmpPosition.x;
			particle.posY = tmpPosition.y;
			particle.posZ = tmpPosition.z;
			particle.dirX = tmpDirection.x;
			particle.dirY = tmpDirection.y;
			particle.dirZ = tmpDirection.z;
			particle.velX = tmpVector.x;
			particle.velY = tmpVector.y;
			particle.velZ = tmpVector.z;
			particle.speed = speed;
			particle.offsetX = offsetX;
			particle.offsetY = offsetY;
			particle.scale = rotation;
			particle.weight = 1;
			particle.alpha = gravity;
		}

		/**
		 * Uses tmpModelMatrix as set by render to move the start point into world space, turns the
		 * direction by the fixed rotations (spaceMode 1) or the model matrix, and scales it to
		 * speed × scale.
		 */
		public void updateParticle(Particle particle, float scale, Vector3 diff, boolean runtime)
		{
			tmpPosition.set(particle.startX, particle.startY, particle.startZ);
			tmpVector.set(particle.dirX, particle.dirY, particle.dirZ);
			tmpModelMatrix.transform(tmpPosition);
			if (spaceMode == 1)
			{
				if (applyX != 0)
					zRotation.mult(tmpVector);
				if (applyZ != 0)
					xRotation.mult(tmpVector);
			}
			else tmpModelMatrix.mult(tmpVector);
			tmpVector.normalize();
			tmpPosition.sub(diff);
			float speed = particle.speed * scale;
			tmpVector.mult(speed);
			particle.posX = tmpPosition.x;
			particle.posY = tmpPosition.y;
			particle.posZ = tmpPosition.z;
			particle.velX = tmpVector.x;
			particle.velY = tmpVector.y;
			particle.velZ = tmpVector.z;
			particle.weight = scale;
		}

		/**
		 * Template id, compared with IntKey values in equals.
		 */
		private int key; /* hash key */

		/**
		 * Frame count at the last loadTemplate. isExpired compares against it.
		 */
		private int createdTime;

		public int duration;

		public int shapeType;

		public int directionType;

		public float radiusMax;
		public float radiusMin;
		public float emitRadius;
		public float emitHeight;

		public boolean loopEmit;
		public boolean fixedDirection;

		public float speedMin;
		public float speedMax;

		public float emitInterval;
		public float emitterLength;
		public float emitterWidth;

		public float coneAngle;
		public float coneSpread;

		public int additiveBlend;
		public int relativeSpeed;
		public int spawnMode;
		public int colorSeed;
		public int columns;
		public int randomColorMode;
		public int frameCount;

		public float[] uvRect;

		public int texture;
		public float spawnOffsetX;
		public float spawnOffsetY;
		public float[] sizeCurve;

		public float lifeMin;
		public float lifeMax;
		public float spreadX;
		public float spreadXJitter;
		public float[] alphaCurve;

		public float velocityDirX;
		public float velocityDirY;
		public float[] colorCurve;
		public float rotationStart;
		public float rotationJitter;
		public float[] rotationCurve;

		public float gravityX;
		public float gravityY;

		public float spaceMode;
		public float forceStrength;
		public float forceDamping;
		public float applyX, applyY, applyZ;

		public String textureName;
		public int frameIndex;
	}
}
