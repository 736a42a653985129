/*
 * Loads a composite animation resource from a binary stream and draws it as layered, keyframed
 * elements. acquire returns the instance cached by path, parsing it on a miss: four name tables,
 * then Sequences that each read their own Layers, all adding to the outer sizeBytes. drawSequence
 * picks each layer's current keyframe, adds linear and quadratic curves or interpolated spline
 * positions, pushes transforms and dispatches by object type to this composite, child composites,
 * models, clips, sprite sheets or particle effects. collectSequenceReferences walks the same
 * keyframes to gather resources ahead of drawing, and computePose builds camera settings from a
 * sequence's 33-float records.
 */
package engine;

import adapter.AdaIO;

import common.CacheEntry;
import common.Checksum;
import common.Drawable;
import common.ResourceCache;
import common.ScriptFunction;
import common.ScriptValue;
import common.StateKey;

import core.HashMap;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;

import drawable.Sprite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

import math.Camera;
import math.CollisionShape;

public final class Composite implements CacheEntry {

	/**
	 * Single cache shared by every Composite; entries are found by path string because equals and
	 * hashCode below both use the path.
	 */
	private static ResourceCache cache = new ResourceCache(1024*1024, 1024*1024*2);

	static {
		MemoryBudget.register(cache);
	}

	/**
	 * Static scratch values shared by every instance so nothing is allocated per draw;
	 * evalPosition, evalSpline, drawSequence and computePose overwrite them, so a value is valid
	 * only until the next such call.
	 */
	private static Quaternion tmpRotation = new Quaternion();
	private static Vector3 tmpPosA = new Vector3();
	private static Vector3 tmpPosB = new Vector3();
	private static Vector3 tmpPosC = new Vector3();
	private static Vector3 tmpPosD = new Vector3();
	/**
	 * Filled by ScriptFunction.setTarget with name, index, text, target and args; helpers copy the
	 * fields they need before any further setTarget call or recursive draw overwrites it, as
	 * drawBlended does with name and index.
	 */
	private static ScriptFunction scratchRef = new ScriptFunction();

	/**
	 * Frame count at the last acquire; isExpired compares it with the current frame, so an entry
	 * not acquired during the current frame reports expired.
	 */
	private int lastUsedTime;
	private String path;
	private String[] textureNames;
	private String[] modelNames;
	private String[] particleNames;
	private String[] effectNames;
	private Sequence[] sequences;
	/**
	 * Estimated memory of this entry, added to by the constructor and by the inner Sequence and
	 * Layer constructors, reserved with MemoryBudget once parsing ends and returned in release.
	 */
	private int sizeBytes;

	/**
	 * Reads in a fixed order: a version int, four name tables each preceded by a short count, then
	 * a short count of sequences. Each name adds length*2+64 bytes to the estimate, so a
	 * 10-character name adds 84. A count above 32767 reads as a negative short and makes the array
	 * allocation throw, which ends in the catch below.
	 */
	private Composite(String path) {
		DataInputStream file = null;
		try {
			file = new DataInputStream(new BufferedInputStream(
					AdaIO.getResourceContent(path)));
			MemoryBudget.tryReserve(file.available() *2);
			// Only version 100 is accepted; this EngineException is itself caught below and
			// replaced by the generic load error.
			if (file.readInt() != 100) {
				throw new EngineException("Composite version error " + path);
			}

			// Name arrays
			textureNames = new String[file.readShort()];
			for (int i = 0; i < textureNames.length; i++) {
				textureNames[i] = file.readUTF();
				sizeBytes += textureNames[i].length() *2 + 64;
			}
			// The tables must be read in this order (texture, model, effect, particle) because the
			// stream holds no labels.
			modelNames = new String[file.readShort()];
			for (int i = 0; i < modelNames.length; i++) {
				modelNames[i] = file.readUTF();
				sizeBytes += modelNames[i].length() *2 + 64;
			}
			effectNames = new String[file.readShort()];
			for (int i = 0; i < effectNames.length; i++) {
				effectNames[i] = file.readUTF();
				sizeBytes += effectNames[i].length() *2 + 64;
			}
			particleNames = new String[file.readShort()];
			for (int i = 0; i < particleNames.length; i++) {
				particleNames[i] = file.readUTF();
				sizeBytes += particleNames[i].length() *2 + 64;
			}

			// Sequence data
			sequences = new Sequence[file.readShort()];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new Sequence(file);
				sizeBytes += 256;
			}
			file.close();

			// path is set and the total reserved only after every read succeeded, so a failed
			// parse never reaches the cache.
			this.path = path;
			MemoryBudget.reserve(sizeBytes);
		} catch ( Exception e ) {
			e.printStackTrace(System.out);
			if (file != null) try { file.close(); } catch (Exception closing) { }
			throw new EngineException("Don't load composite " + path);
		}
	}

	/**
	 * Looks up by path, parses and caches on a miss, and refreshes lastUsedTime on every call so
	 * the entry stays unexpired for this frame. Parse errors propagate to the caller.
	 */
	public static Composite acquire(String path) {
		Composite item = (Composite)cache.get(path);
		if (item == null) {
			item = new Composite(path);
			cache.put(item);
		}
		item.lastUsedTime = EngineBase.getFrameCount();
		return item;
	}

	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Resolves modelNames[modelIndex] with msgIndex. With blend above zero it keeps the first
	 * result's name and index, resolves a second state with blendTime using the args the first
	 * lookup returned, and renders an effect from the first index to the second with weight
	 * 1-blend (blend 0.25 passes 0.75). texture and modelArg come from the first lookup. Args are
	 * passed only when argCount is positive.
	 */
	private void drawBlended(int modelIndex, int msgIndex, int time,
			int blendTime, float blend, StateKey state, int layer,
			int argCount, ObjVector args) {
		ScriptFunction.setTarget(modelNames[modelIndex], msgIndex, args,
				scratchRef);
		ScriptValue modelArg = scratchRef.target;
		String texture = scratchRef.text;
		if (scratchRef.name != null) {
			ObjVector noArgs = null;
			if (blend > 0) {
				String name = scratchRef.name;
				int fromIndex = scratchRef.index;
				// Resolve the second model state to blend towards
				ScriptFunction.setTarget(modelNames[modelIndex], blendTime,
						scratchRef.args, scratchRef);
				SceneModule.load(name).renderEffect(fromIndex, time,
						scratchRef.index, 0, 1 -blend, 0, 0, 0, state, layer,
						argCount > 0 ? scratchRef.args : noArgs, null, null);
			} else {
				SceneModule.load(scratchRef.name).renderSprite(scratchRef.index,
						time, 0, 0, 0, state, layer,
						argCount > 0 ? scratchRef.args : noArgs, null, null);
			}
		}
		if (texture != null) {
			RenderQueue.renderTexture(texture, modelArg);
		}
	}

	private void drawChild(int nameIndex, int timeIndex, int time,
			StateKey state, int layer, int argCount, ObjVector args) {
		// Child composite indices are 1-based in keyframes, so index 1 reads textureNames[0].
		ScriptFunction.setTarget(textureNames[nameIndex -1], timeIndex,
				args, scratchRef);
		ScriptValue arg = scratchRef.target;
		String texture = scratchRef.text;
		if (scratchRef.name != null) {
			// acquire both caches the child and refreshes its lastUsedTime; drawSequence is called
			// directly, so no extra translate or collision probe is added for the child.
			Composite child = acquire(scratchRef.name);
			child.drawSequence(scratchRef.index, time, state, layer, argCount,
					scratchRef.args, null, null);
		}
		if (texture != null) {
			RenderQueue.renderTexture(texture, arg);
		}
	}

	private void drawLayer(int effectIndex, int time, StateKey state,
			int layer, float[] keyframes) {
		// The pushed index extends the state key ParticleEffect.obtain looks up; popping right
		// away leaves state as it was for the caller.
		state.push(effectIndex);
		ParticleEffect effect = ParticleEffect.obtain(state);
		state.pop();

		// Emitters of type 1 keyed from 0 to 5 are timed by the layer
		int effectTime;
		// keyframes is the layer's whole array, so indices 0 and 1 are the first keyframe's start
		// time and object type, not those of the current keyframe.
		if (effect.getEmitterType() == 1
				&& keyframes[0] == 0 && keyframes[1] == 5) {
			effectTime = layer;
		} else {
			effectTime = time;
		}

		RenderQueue.drawObject(effect, effectTime, true);
	}

	/**
	 * Particle names resolve to a sprite sheet drawn at the resolved index; no time is passed, and
	 * any resolved text is rendered as well.
	 */
	private void drawEffect(int effectIndex, int msgIndex, ObjVector args) {
		ScriptFunction.setTarget(particleNames[effectIndex], msgIndex, args,
				scratchRef);
		if (scratchRef.name != null) {
			SpriteSheet sheetObj = SpriteSheet.loadSheet(scratchRef.name);
			RenderQueue.drawEffect(sheetObj, scratchRef.index);
		}
		if (scratchRef.text != null) {
			RenderQueue.renderTexture(scratchRef.text, scratchRef.target);
		}
	}

	/**
	 * Walks keyframes in 18-float records: +1 object type, +2 load index, +3 sequence or message
	 * index. Negative types are skipped and type 5 or other values collect nothing. Type 0
	 * collects this composite's own sequence, type 1 a child composite's (1-based index), 2 model
	 * assets, 3 clip frame resources, and 4 puts each sprite sheet into targets only once per
	 * name.
	 */
	private void collectFrameReferences(HashMap targets, float[] keyframes,
			ObjVector args) {
		for (int i = 0; i < keyframes.length; i += 18) {
			int type = (int)keyframes[i +1];
			int scriptRef = (int)keyframes[i +2];
			int textRef = (int)keyframes[i +3];

			if (type < 0) {
				continue;
			}

			switch (type) {
				case 0:						// Sequence
					collectSequenceReferences(targets, textRef, args);
					break;
				case 1:						// Child composite
					ScriptFunction.setTarget(textureNames[scriptRef -1], textRef,
							args, scratchRef);
					if (scratchRef.name != null) {
						Composite child = acquire(scratchRef.name);
						child.collectSequenceReferences(targets, scratchRef.index, args);
					}
					break;
				case 2:						// Dynamic models
					ScriptFunction.setTarget(modelNames[scriptRef],
							textRef, args, scratchRef);
					if (scratchRef.name != null) {
						SceneModule model = SceneModule.load(scratchRef.name);
						model.collectAssets(targets, args);
					}
					break;
				case 3:						// Dynamic clips
					ScriptFunction.setTarget(effectNames[scriptRef],
							textRef, args, scratchRef);
					if (scratchRef.name != null) {
						Animation clip = Animation.getAnimation(scratchRef.name);
						clip.collectFrameResources(targets, scratchRef.index, args);
					}
					break;
				case 4:						// Particle effect
					ScriptFunction.setTarget(particleNames[scriptRef],
							textRef, args, scratchRef);
					if (scratchRef.name != null && !targets.containsKey(scratchRef.name)) {
						SpriteSheet sheet = SpriteSheet.loadSheet(scratchRef.name);
						targets.put(scratchRef.name, sheet);
					}
					break;
			}
		}
	}

	/**
	 * Per axis, start+0..2 hold linear, quadratic and cubic coefficients added to the given base.
	 * Example: coefficients 2, 0, 4 at time 0.5 give 1 + 0 + 0.5 = 1.5 plus base.
	 */
	private void evalPosition(float[] cubic, int start, float baseX, float baseY,
			float baseZ, Vector3 fill, float time) {
		float t2 = time * time;
		float t3 = t2 * time;

		fill.x = cubic[start+ 2] * t3 + cubic[start+ 1] * t2 +
				cubic[start+ 0] * time + baseX;
		fill.y = cubic[start+ 5] * t3 + cubic[start+ 4] * t2 +
				cubic[start+ 3] * time + baseY;
		fill.z = cubic[start+ 8] * t3 + cubic[start+ 7] * t2 +
				cubic[start+ 6] * time + baseZ;
	}

	// The base point is stored in the three values before the cubic coefficients
	private void evalSpline(float[] spline, int index, Vector3 fill, float time) {
		float t2 = time * time;
		float t3 = t2 * time;

		// Callers pass the offset of the base point; computePose passes keyIndex+9, so the base is
		// read from +9..+11 and coefficients from +12..+20.
		index += 3;
		fill.x = spline[index+ 2] * t3 + spline[index+ 1] * t2 +
				spline[index+ 0] * time + spline[index-3];
		fill.y = spline[index+ 5] * t3 + spline[index+ 4] * t2 +
				spline[index+ 3] * time + spline[index-2];
		fill.z = spline[index+ 8] * t3 + spline[index+ 7] * t2 +
				spline[index+ 6] * time + spline[index-1];
	}

	private void drawMirrored(int effectIndex, int msgIndex, int time,
			StateKey state, int layer, int argCount, ObjVector args) {
		// The matrix push mirrors Y only for this clip; updateNesting(true) and pushMatrix must
		// stay paired, in reverse order, with the two calls at the end.
		RenderQueue.pushMatrix();
		RenderQueue.scaleView(1, -1, 1);
		RenderQueue.updateNesting(true);
		ScriptFunction.setTarget(effectNames[effectIndex], msgIndex, args,
				scratchRef);
		ScriptValue clipArg = scratchRef.target;
		String texture = scratchRef.text;
		if (scratchRef.name != null) {
			Animation clip = Animation.getAnimation(scratchRef.name);
			clip.drawFrame(scratchRef.index, time, state, layer, argCount,
					scratchRef.args, null, null, null);
		}
		if (texture != null) {
			RenderQueue.renderTexture(texture, clipArg);
		}
		RenderQueue.updateNesting(false);
		RenderQueue.popMatrix();
	}

	/**
	 * Called from collectSequenceReferences, so a sequence's sounds are created while its
	 * resources are gathered, before playEffects fires them.
	 */
	private void triggerEvents(int sequenceIndex) {
		short[] events = sequences[sequenceIndex].events;
		// Events are stored in pairs and only the second value of each pair is loaded, as a sound.
		for (int i = 1; i < events.length; i += 2) {
			MusicPlayer.getOrCreate(events[i], 2);
		}
	}

	public int getFrameCount(int sequenceIndex) {
			return sequences[sequenceIndex].frameCount;
	}

	/**
	 * Looping sequences wrap the time modulo frameCount; non-looping ones pass the time unchanged.
	 * An empty frame list returns the shared empty frame.
	 */
	public Drawable getFrame(int sequenceIndex, int currentTime) {
		Sequence seq = sequences[sequenceIndex];
		short[] ranges = seq.frames;

		if (ranges.length < 1) { return Sprite.emptyFrame; }
		return Sprite.collectEntries(ranges,
				seq.looping ? currentTime % seq.frameCount : currentTime);
	}

	public void draw(int sequenceIndex, int currentTime, float x, float y,
			float z, StateKey state, int layer, int argCount, ObjVector args,
			ScriptValue overlayArg, String overlayMessage) {
		// A matrix is pushed only for a non-zero offset or a billboard sequence, because
		// drawSequence's billboard step rewrites the model-view matrix and must not leak to the
		// caller.
		boolean transform = (x != 0 || y != 0 || z != 0) ||
				(sequences[sequenceIndex].billboardMode > 0);
		if (transform) {
			RenderQueue.pushMatrix();
			RenderQueue.translateView(x, y, z);
		}
		CollisionShape.submitProbe(this);
		drawSequence(sequenceIndex, currentTime, state, layer, argCount,
				args, overlayArg, overlayMessage);
		if (transform) {
			RenderQueue.popMatrix();
		}
	}

	/**
	* Draws the layers of a sequence; time is given in hundredths of a frame.
	*/
	public void drawSequence(int sequenceIndex, int currentTime,
			StateKey state, int layer, int argCount, ObjVector args,
			ScriptValue overlayArg, String overlayMessage) {
		// A released entry (sequences null) draws nothing; with the render queue inactive it still
		// runs when args or an overlay message are given.
		if (sequences == null || (!RenderQueue.isActive() &&
				args == null && overlayMessage == null)) { return; }

		// Masks are read in 7-value records at currentTime; if any exist and the bounds check
		// fails, the whole sequence is skipped before any render state changes.
		Drawable maskEntries = Sprite.collectEntriesStrided
				(sequences[sequenceIndex].masks, currentTime, 7);
		if (maskEntries.size() > 0 && !CollisionShape.checkBounds(maskEntries)) return;
		// In auto-test mode, looping multi-frame sequences are frozen at time 0 on layer 0.
		if (RenderQueue.autoTest && sequences[sequenceIndex].looping
				&& sequences[sequenceIndex].frameCount > 1) {
			currentTime = 0;
			layer = 0;
		}
		// -1 in oldBlendMode and oldDepthTest means nothing to restore; blend, mask and depth
		// changes are undone after the loop only when made here, so no return may be added between
		// here and that restore block.
		int oldBlendMode = RenderQueue.getBlendMode();
		if (sequences[sequenceIndex].hasBlend) {
			RenderQueue.setBlendMode(2);
		} else {
			oldBlendMode = -1;
		}
		if (sequences[sequenceIndex].billboardMode > 0) {
			Checksum.applyBillboard(RenderQueue.getCamera(),
					RenderQueue.getModelViewMatrix(),
					sequences[sequenceIndex].billboardMode == 1, true);
		}
		int maskId = sequences[sequenceIndex].maskId;
		if (maskId != 0) {
			RenderQueue.pushMaskId(maskId);
		}
		int oldDepthTest = RenderQueue.getDepthTest();
		if (sequences[sequenceIndex].noDepthTest) {
			RenderQueue.setDepthTest(0);
		} else {
			oldDepthTest = -1;
		}
		float smoothTime;
		int keyBase;
		// Time is in hundredths of a frame: currentTime 250 gives smoothTime 2.50025, keyBase 2
		// and smoothRatio about 0.5.
		smoothTime = currentTime * 0.010001f;
		keyBase = (int) smoothTime;
		float smoothRatio;
		smoothRatio = smoothTime - keyBase;

		// Each nesting level lowers the arg count by one; once it goes below zero, children
		// receive null args.
		int childArgCount = argCount -1;
		ObjVector localArgs = childArgCount < 0 ?
				null : args;
		int quality = Settings.getInt("Quality");
		Layer[] elements = sequences[sequenceIndex].layers;
		for (int i = 0; i < elements.length; i++) {
			Layer layerEntry = elements[i];
			if (layerEntry.minQuality > quality) {
				// element requires higher quality and will not be drawn
				continue;
			}
			// Looping wraps keyBase modulo frameCount-1, otherwise it clamps there: frameCount 10
			// and keyBase 12 give 3 looping and 9 not. A layer with frameCount 1 always uses time
			// 0.
			int effectEndTime = layerEntry.frameCount -1;
			int localTime;
			if (sequences[sequenceIndex].looping && effectEndTime > 0) {
				localTime = keyBase % effectEndTime;
			} else {
				localTime = Math.min(keyBase, effectEndTime);
			}

			// A negative result means the layer has no keyframe at this time and is skipped.
			int keyIndex = Sprite.findKeyframe(layerEntry.keyframes, localTime, 18);
			if (keyIndex < 0) { continue; }
			float[] keys = layerEntry.keyframes;
			// Each 18-float record: 0 start time, 1 object type, 2 load index, 3 sequence or
			// message index, 4-6 position, 7-9 scale, 10-12 rotation, 13 alpha, 14 time offset, 15
			// curve index, 16 spline index, 17 layer offset.
			int moveTime = (int)keys[keyIndex +0];
			int objType = (int)keys[keyIndex +1];
			int loadIndex = (int)keys[keyIndex +2];
			int widthCount = (int)keys[keyIndex +3];
			if (objType < 0) { continue; }
			float localPosX = keys[keyIndex +4];
			float localPosY = keys[keyIndex +5];
			float localPosZ = keys[keyIndex +6];
			float localScaleX = keys[keyIndex +7];
			float localScaleY = keys[keyIndex +8];
			float localScaleZ = keys[keyIndex +9];
			float localRollX = keys[keyIndex +10];
			float localRollY = keys[keyIndex +11];
			float localRollZ = keys[keyIndex +12];
			float localAlpha = keys[keyIndex +13];

			int layerOffset = (int)keys[keyIndex +17];
			int timeOffset = (int)keys[keyIndex +14];
			int curveIndex = (int)keys[keyIndex +15];
			int splineIndex = (int)keys[keyIndex +16];
			// Frames elapsed since this keyframe began, including the fraction.
			float frameTime = localTime - moveTime + smoothRatio;

			boolean directRotation = false;
			int blendTime = 0;
			float blend = 0;
			// A non-negative curveIndex points into pointsA at groups holding a rate and an
			// acceleration, applied as rate*t + accel*t*t/2: 0-5 position, 6-11 scale, 12-17
			// rotation, 18-19 alpha, 20-22 blend for models. Example: rate 2, accel 4, frameTime
			// 1.5 adds 3 + 4.5 = 7.5.
			if (curveIndex >= 0) {
				float[] curves = layerEntry.pointsA;
				float halfSquare = frameTime * frameTime * 0.5f;
				boolean splinePositioned = false;
				boolean curveRotation = true;
				if (layerEntry.additive && splineIndex >= 0) {
					float[] points = layerEntry.pointsB;
					short[] times = layerEntry.timesA;
					short[] angles = layerEntry.timesB;
					// pointsB[splineIndex] holds a starting step added to frameTime; the truncated
					// sum indexes the times table. For negative currentTime, the int cast
					// truncates toward zero, smoothRatio goes negative and mobile is false.
					int tween = (int)(points[splineIndex] + frameTime);
					boolean mobile = smoothRatio >= 0
							&& tween + 1 < times.length;
					// A negative time entry means no spline position for this step, so the curve
					// terms below are used instead.
					if (times[tween] >= 0 && mobile) {
						// Skips the step entry so the cubic coefficients follow it; the keyframe
						// position serves as base, and the two evaluated points are blended by
						// smoothRatio.
						splineIndex++;
						evalPosition(points, splineIndex, localPosX,
								localPosY, localPosZ, tmpPosA,
								3.051851e-05f * times[tween]);
						// Keep the key position when the next spline time does not advance
						if (times[tween + 1] > times[tween]) {
							evalPosition(points, splineIndex, localPosX,
									localPosY, localPosZ, tmpPosB,
									times[tween +1] * 3.051851e-05f);
						} else {
							tmpPosB.set(localPosX, localPosY, localPosZ);
						}
						tmpPosA.mult(1 -smoothRatio);
						tmpPosB.mult(smoothRatio);
						tmpPosA.add(tmpPosB);
						localPosX = tmpPosA.x;
						localPosY = tmpPosA.y;
						localPosZ = tmpPosA.z;
						splinePositioned = true;
					}
					// Rotation taken directly from the angle table
					if (layerEntry.mirrored) {
						// The angle table holds a Y and a Z value per step; with mobile false the
						// first pair is used without interpolation.
						int angleIndex = tween *2;
						localRollY = angles[angleIndex];
						localRollZ = angles[angleIndex +1];
						if (mobile) {
							localRollY += (angles[angleIndex +2] - localRollY) *smoothRatio;
							localRollZ += (angles[angleIndex +3] - localRollZ) *smoothRatio;
						}
						curveRotation = false;
						directRotation = true;
					}
				}

				if (!splinePositioned) {
					if (curves[curveIndex +0] != 0) {
						localPosX += curves[curveIndex +0] *frameTime;
					}
					if (curves[curveIndex +1] != 0) {
						localPosX += curves[curveIndex +1] *halfSquare;
					}
					if (curves[curveIndex +2] != 0) {
						localPosY += curves[curveIndex +2] *frameTime;
					}
					if (curves[curveIndex +3] != 0) {
						localPosY += curves[curveIndex +3] *halfSquare;
					}
					if (curves[curveIndex +4] != 0) {
						localPosZ += curves[curveIndex +4] *frameTime;
					}
					if (curves[curveIndex +5] != 0) {
						localPosZ += curves[curveIndex +5] *halfSquare;
					}
				}
				if (curveRotation) {
					if (curves[curveIndex +12] != 0) {
						localRollX += curves[curveIndex +12] *frameTime;
					}
					if (curves[curveIndex +13] != 0) {
						localRollX += curves[curveIndex +13] *halfSquare;
					}
					if (curves[curveIndex +14] != 0) {
						localRollY += curves[curveIndex +14] *frameTime;
					}
					if (curves[curveIndex +15] != 0) {
						localRollY += curves[curveIndex +15] *halfSquare;
					}
					if (curves[curveIndex +16] != 0) {
						localRollZ += curves[curveIndex +16] *frameTime;
					}
					if (curves[curveIndex +17] != 0) {
						localRollZ += curves[curveIndex +17] *halfSquare;
					}
				}
				if (curves[curveIndex +6] != 0) {
					localScaleX += curves[curveIndex +6] *frameTime;
				}
				if (curves[curveIndex +7] != 0) {
					localScaleX += curves[curveIndex +7] *halfSquare;
				}
				if (curves[curveIndex +8] != 0) {
					localScaleY += curves[curveIndex +8] *frameTime;
				}
				if (curves[curveIndex +9] != 0) {
					localScaleY += curves[curveIndex +9] *halfSquare;
				}
				if (curves[curveIndex +10] != 0) {
					localScaleZ += curves[curveIndex +10] *frameTime;
				}
				if (curves[curveIndex +11] != 0) {
					localScaleZ += curves[curveIndex +11] *halfSquare;
				}
				if (curves[curveIndex +18] != 0) {
					localAlpha += curves[curveIndex +18] *frameTime;
				}
				if (curves[curveIndex +19] != 0) {
					localAlpha += curves[curveIndex +19] *halfSquare;
				}
				if (objType == 2) {
					if (curves[curveIndex +20] != 0) {
						blend += curves[curveIndex +20] *frameTime;
					}
					if (curves[curveIndex +21] != 0) {
						blend += curves[curveIndex +21] *halfSquare;
					}
					blendTime = (int)curves[curveIndex +22];
				}
			}
			// Near-invisible layers are skipped before anything is pushed, so no pop is needed for
			// them.
			if (localAlpha < 0.010001f) { continue; }
			// The tint pushed here is undone by popColorMul at the end of the loop under the
			// same test, so localAlpha must not change in between.
			if (localAlpha < 1) {
				RenderQueue.pushColorMul(-1, localAlpha);
			}
			// Paired with popMatrix after drawing; every object type passes through both.
			RenderQueue.pushMatrix();
			if (localPosX != 0 || localPosY != 0
					|| localPosZ != 0) {
				RenderQueue.translateView(localPosX, localPosY,
						localPosZ);
			}
			if (localRollX != 0 || localRollY != 0
					|| localRollZ != 0) {
				// Table rotation applies Y then Z as two axis rotations and ignores X; otherwise
				// all three angles form one quaternion.
				if (directRotation) {
					RenderQueue.rotateView(localRollY, 0, 1, 0);
					RenderQueue.rotateView(localRollZ, 0, 0, 1);
				} else {
					tmpRotation.fromAngles(localRollX, localRollY, localRollZ);
					RenderQueue.rotateViewQuat(tmpRotation);
				}
			}
			if (localScaleX != 1 || localScaleY != 1
					|| localScaleZ != 1) {
				RenderQueue.scaleView(localScaleX, localScaleY,
						localScaleZ);
			}
			// Child time, again in hundredths: localTime 3, moveTime 1, timeOffset 0 and ratio 0.5
			// give (3-1+0+0.5)*100 = 250.
			int time = (int) (((sequences[sequenceIndex].looping && effectEndTime > 0
					? localTime : keyBase) - moveTime + timeOffset + smoothRatio)
					* 100.0f);
			int childLayer = layer + layerOffset;
			// The key names this path, sequence and layer index; popped after drawing so nested
			// children extend it.
			state.pushHash(this.path, sequenceIndex, i);
			String overlayMsg = null;
			if (layerEntry.hasOverride) {
				overlayMsg = overlayMessage;
			}

			// With an overlay message the layer is not drawn; the message is sent scriptArgs: 0
			// order, 1 resource name, 2 sub index, 3 overlayArg, and for models 4-6 the
			// whole-frame time (time/100) and blend values. Type 5 sends a null name.
			if (overlayMsg != null) {
				ObjVector overlayArgs = Sprite.scriptArgs.getArray();

				String item = null;
				switch (objType) {
				case 0: // composite itself
					item = this.path;
					break;
				case 1: // child composite
					item = textureNames[loadIndex -1];
					break;
				case 2: // dynamic model
					item = modelNames[loadIndex];
					if (blend > 0) {
						((ScriptValue) overlayArgs.get(4)).setNumber(time /100);
						((ScriptValue) overlayArgs.get(5)).setNumber(blendTime);
						((ScriptValue) overlayArgs.get(6)).setDecimal(1f -blend);
					} else {
						((ScriptValue) overlayArgs.get(4)).setNumber(-1);
					}
					break;
				case 3: // clip
					item = effectNames[loadIndex];
					break;
				case 4: // particle effect
					item = particleNames[loadIndex];
					break;
				}
				((ScriptValue) overlayArgs.get(0)).setNumber(layerEntry.order);
				((ScriptValue) overlayArgs.get(1)).setString(item);
				((ScriptValue) overlayArgs.get(2)).setNumber(widthCount);
				((ScriptValue) overlayArgs.get(3)).setValue(overlayArg);
				RenderQueue.renderTexture(overlayMsg, Sprite.scriptArgs);
			} else {
				// Type 0 recurses into this composite's own sequence widthCount; other types draw
				// nothing but still push and pop the matrix and key.
				switch (objType) {
				case 0: // composite itself
					drawSequence(widthCount, time, state, childLayer, childArgCount, localArgs, null, null);
					break;
				case 1: // child composite
					drawChild(loadIndex, widthCount, time, state, childLayer, childArgCount, localArgs);
					break;
				case 2: // dynamic model
					drawBlended(loadIndex, widthCount, time, blendTime, blend, state,
							childLayer, childArgCount, localArgs);
					break;
				case 3: // clip
					drawMirrored(loadIndex, widthCount, time, state, childLayer, childArgCount, localArgs);
					break;
				case 4: // particle effect
					drawEffect(loadIndex, widthCount, localArgs);
					break;
				case 5:
					drawLayer(loadIndex, time, state, childLayer, keys);
					break;
				}
			}
			state.pop();
			RenderQueue.popMatrix();
			if (localAlpha < 1) {
				RenderQueue.popColorMul();
			}
		}
		// Restores depth, mask and blend in reverse order of setting.
		if (oldDepthTest >= 0) {
			RenderQueue.setDepthTest(oldDepthTest);
		}
		if (maskId != 0) {
			RenderQueue.popMaskId();
		}
		if (oldBlendMode >= 0) {
			RenderQueue.setBlendMode(oldBlendMode);
		}
	}

	/**
	 * sequenceIndex -1 gathers every sequence, any other value only that one. The same quality
	 * filter as drawSequence applies, so only layers that would be drawn are gathered.
	 */
	public void collectSequenceReferences(HashMap targets, int sequenceIndex,
			ObjVector args) {
		int quality = Settings.getInt("Quality");
		for (int i = 0; i < sequences.length; i++) {
			if (sequenceIndex != i && sequenceIndex != -1) {
				continue;
			}
			Layer[] elements = sequences[i].layers;
			for (int item = 0; item < elements.length; item++) {
				if (elements[item].minQuality > quality) {
					continue; // element requires higher quality and will not be used
				}
				collectFrameReferences(targets, elements[item].keyframes, args);
			}
			triggerEvents(i);
		}
	}

	/**
	 * controlStream selects scales, scaleIdx and poses; otherwise offsets, offsetIdx and
	 * rotations. Keys hold 33-float records and an empty stream leaves the camera unchanged.
	 */
	public void computePose(Camera camera, int sequenceIndex, int currentTime,
			boolean controlStream) {
		Sequence seq = sequences[sequenceIndex];
		float[] keys;
		if (controlStream) {
			keys = seq.scales;
		} else {
			keys = seq.offsets;
		}
		short[] starts;
		if (controlStream) {
			starts = seq.scaleIdx;
		} else {
			starts = seq.offsetIdx;
		}
		float[] ends = controlStream ? seq.poses : seq.rotations;
		if (keys == null || keys.length < 1) { return; }

		float smoothTime;
		int keyBase;
		smoothTime = currentTime * 0.010001f;
		keyBase = (int) smoothTime;
		float smoothRatio;
		smoothRatio = smoothTime - keyBase;

		int localTime, keyIndex;
		// Unlike drawSequence, non-looping time clamps to frameCount itself.
		if (seq.looping) {
			localTime = keyBase % seq.frameCount;
		} else {
			localTime = Math.min(keyBase, seq.frameCount);
		}
		keyIndex = -1;
		// Finds the first record starting at or after localTime and steps back one when it starts
		// later. Starts 0, 10, 20 with localTime 15 select the record at 10. When localTime
		// precedes the first start, -33 results and the last record is used below.
		for (int i = 0; i < keys.length; i += 33) {
			if (keys[i] >= localTime) {
				keyIndex = keys[i] > localTime ? i -33 : i;
				break;
			}
		}
		if (keyIndex < 0) {
			keyIndex = keys.length -33;
		}
		float offsetX, offsetY, offsetZ;

		float base = (localTime + smoothRatio) - (int)keys[keyIndex +0];
		float quadratic = base *base *0.5f;
		// Record layout: 0 start, 1-3 X rate, accel and base, 4-6 the same for Y, 7 spline id, 8
		// order, 9-11 eye base, 21-23 target base, followed by spline coefficients or rate and
		// accel pairs.
		int splineId = (int)keys[keyIndex +7];

		if (splineId >= 0) {
			int order = (int)keys[keyIndex +8];
			// starts holds eye and target times in pairs, one pair per whole frame past the record
			// start; a negative order uses pair 0 and the curve branch.
			int angle = splineId + (int) base *2;

			if (order < 0) {
				angle = 0;
			}
			short eyeStart = starts[angle +0];
			short targetStart = starts[angle +1];
			boolean mobile = smoothRatio >= 0
					&& angle +2 < starts.length;

			// Source and destination positions
			if (order >= 0 && eyeStart >= 0 && targetStart >= 0 && mobile) {
				evalSpline(keys, keyIndex +9, tmpPosA,
						eyeStart * 3.051851e-05f);
				// When the next eye time does not advance, the eye base point is the blend target;
				// the target point below follows the same rule.
				if (starts[angle +2] > eyeStart) {
					evalSpline(keys, keyIndex +9, tmpPosC,
							starts[angle +2] * 3.051851e-05f);
				} else {
					tmpPosC.set(keys[keyIndex +9], keys[keyIndex +10],
							keys[keyIndex +11]);
				}
				tmpPosA.mult(1 -smoothRatio);
				tmpPosC.mult(smoothRatio);
				tmpPosA.add(tmpPosC);

				evalSpline(keys, keyIndex +21, tmpPosB,
						targetStart * 3.051851e-05f);
				if (starts[angle +3] > targetStart) {
					evalSpline(keys, keyIndex +21, tmpPosD,
							starts[angle +3] * 3.051851e-05f);
				} else {
					tmpPosD.set(keys[keyIndex +21], keys[keyIndex +22],
							keys[keyIndex +23]);
				}
				tmpPosB.mult(1 -smoothRatio);
				tmpPosD.mult(smoothRatio);
				tmpPosB.add(tmpPosD);
			} else {
				offsetX = keys[keyIndex + 9];
				offsetY = keys[keyIndex + 10];
				offsetZ = keys[keyIndex + 11];
				if (keys[keyIndex + 12] != 0) {
					offsetX += keys[keyIndex + 12] *base;
				}
				if (keys[keyIndex + 13] != 0) {
					offsetX += keys[keyIndex + 13] *quadratic;
				}
				if (keys[keyIndex + 14] != 0) {
					offsetY += keys[keyIndex + 14] *base;
				}
				if (keys[keyIndex + 15] != 0) {
					offsetY += keys[keyIndex + 15] *quadratic;
				}
				if (keys[keyIndex + 16] != 0) {
					offsetZ += keys[keyIndex + 16] *base;
				}
				if (keys[keyIndex + 17] != 0) {
					offsetZ += keys[keyIndex + 17] *quadratic;
				}
				tmpPosA.set(offsetX, offsetY, offsetZ);
				offsetX = keys[keyIndex + 21];
				offsetY = keys[keyIndex + 22];
				offsetZ = keys[keyIndex + 23];
				if (keys[keyIndex + 24] != 0) {
					offsetX += keys[keyIndex + 24] *base;
				}
				if (keys[keyIndex + 25] != 0) {
					offsetX += keys[keyIndex + 25] *quadratic;
				}
				if (keys[keyIndex + 26] != 0) {
					offsetY += keys[keyIndex + 26] *base;
				}
				if (keys[keyIndex + 27] != 0) {
					offsetY += keys[keyIndex + 27] *quadratic;
				}
				if (keys[keyIndex + 28] != 0) {
					offsetZ += keys[keyIndex + 28] *base;
				}
				if (keys[keyIndex + 29] != 0) {
					offsetZ += keys[keyIndex + 29] *quadratic;
				}
				tmpPosB.set(offsetX, offsetY, offsetZ);
			}
		} else {
			tmpPosA.x = keys[keyIndex + 9];
			tmpPosA.y = keys[keyIndex + 10];
			tmpPosA.z = keys[keyIndex + 11];
			tmpPosB.x = keys[keyIndex + 21];
			tmpPosB.y = keys[keyIndex + 22];
			tmpPosB.z = keys[keyIndex + 23];
		}
		// X and Y are base plus rate*t plus accel*t*t/2 from slots 3/1/2 and 6/4/5.
		offsetX = keys[keyIndex + 3];
		if (keys[keyIndex + 1] != 0) {
			offsetX += keys[keyIndex + 1] *base;
		}
		if (keys[keyIndex + 2] != 0) {
			offsetX += keys[keyIndex + 2] *quadratic;
		}
		offsetY = keys[keyIndex + 6];
		if (keys[keyIndex + 4] != 0) {
			offsetY += keys[keyIndex + 4] *base;
		}
		if (keys[keyIndex + 5] != 0) {
			offsetY += keys[keyIndex + 5] *quadratic;
		}

		camera.setEyeAndTarget(tmpPosA.x, tmpPosA.y, tmpPosA.z, tmpPosB.x,
				tmpPosB.y, tmpPosB.z);
		// ends[0] and ends[1] set near and far. The control stream zeroes fov and roll and passes
		// -X, Y and ends[2] as params; otherwise X and Y become fov and roll.
		camera.setNearFar(ends[0], ends[1]);
		if (controlStream) {
			camera.setFov(0);
			camera.setRoll(0);
			camera.setParam(0, -offsetX);
			camera.setParam(1, offsetY);
			camera.setParam(2, ends[2]);
		} else {
			camera.setFov(offsetX);
			camera.setRoll(offsetY);
		}
	}

	public int getSequenceCount() {
			return sequences.length;
	}

	public Drawable getOverlayFrame(int sequenceIndex, int currentTime) {
		Sequence seq = sequences[sequenceIndex];
		short[] list = seq.overlays;

		if (list.length < 1) { return Sprite.emptyFrame; }
		// Unlike getFrame, the time is scaled to whole frames and always wrapped modulo
		// frameCount, whether looping or not.
		return Sprite.collectEntriesStrided(list,
				(int) (currentTime * 0.010001f) % seq.frameCount, 7);
	}

	public boolean isLooping(int sequenceIndex) {
			return sequences[sequenceIndex].looping;
	}

	public void playEffects(int sequenceIndex, int currentTime) {
		Sequence seq = sequences[sequenceIndex];
		// Fires events with the raw currentTime; a sequence without events does nothing.
		if (seq.events.length < 1) { return; }
		Sprite.fireEvents(seq.events, currentTime);
	}

	@Override
	public boolean isExpired() {
		return lastUsedTime < EngineBase.getFrameCount();
	}

	@Override
	public int getMemorySize() {
		return sizeBytes;
	}

	@Override
	public boolean equals(Object key) {
			// The argument is the String path the cache looks entries up by.
			return path.equals(key);
	}

	@Override
	public void release() {
		// Returns the reserved bytes and zeroes the count, so a second release returns nothing
		// more. Afterwards drawSequence returns early, while methods that index sequences throw
		// NullPointerException.
		particleNames = null;
		effectNames = null;
		sequences = null;
		MemoryBudget.restore(sizeBytes);
		sizeBytes = 0;
	}

	/**
	 * Uses the path's hash, so a lookup with the String path finds this entry.
	 */
	@Override
	public int hashCode() {
			return path.hashCode();
	}

	/**
	 * Inner non-static class so its constructor adds to the enclosing Composite's sizeBytes.
	 * Fields are read in a fixed order; keyframes holds the stored count times 18 floats, and each
	 * array adds 4 or 2 bytes per element.
	 */
	private final class Layer {

		public int order, frameCount;
		public boolean additive, mirrored, hasOverride;
		public float[] keyframes, pointsA, pointsB;
		public short[] timesA, timesB;
		public int minQuality;

		public Layer(DataInputStream file) throws Exception {
			additive = file.readBoolean();
			mirrored = file.readBoolean();
			minQuality = file.readByte();
			frameCount = file.readShort();
			hasOverride = file.readBoolean();
			order = file.readShort();

			keyframes = new float[file.readShort() * 18];
			sizeBytes += keyframes.length *4;
			for (int i = 0; i < keyframes.length; i++) {
				keyframes[i] = file.readFloat();
			}
			pointsA = new float[file.readShort()];
			sizeBytes += pointsA.length *4;
			for (int i = 0; i < pointsA.length; i++) {
				pointsA[i] = file.readFloat();
			}
			pointsB = new float[file.readShort()];
			sizeBytes += pointsB.length *4;
			for (int i = 0; i < pointsB.length; i++) {
				pointsB[i] = file.readFloat();
			}
			timesA = new short[file.readShort()];
			sizeBytes += timesA.length *2;
			for (int i = 0; i < timesA.length; i++) {
				timesA[i] = file.readShort();
			}
			timesB = new short[file.readShort()];
			sizeBytes += timesB.length *2;
			for (int i = 0; i < timesB.length; i++) {
				timesB[i] = file.readShort();
			}
		}
	}

	/**
	 * Reads its arrays in a fixed order, each preceded by a short count and adding 2 or 4 bytes
	 * per element, then its Layers, then the scalar settings; the file must match this order
	 * exactly.
	 */
	private final class Sequence {

		public boolean looping, hasBlend, noDepthTest;
		public short[] frames, events, overlays, masks;
		public float[] offsets, rotations, scales, poses;
		public short[] offsetIdx, scaleIdx;
		public int frameCount, billboardMode, maskId;
		public Layer[] layers;

		public Sequence(DataInputStream file) throws Exception {
			short itemCount = file.readShort();
			sizeBytes += itemCount *2;
			frames = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				frames[i] = file.readShort();
			}
			itemCount = file.readShort();
			sizeBytes += itemCount *2;
			events = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				events[i] = file.readShort();
			}
			itemCount = file.readShort();
			sizeBytes += itemCount *2;
			overlays = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				overlays[i] = file.readShort();
			}
			itemCount = file.readShort();
			sizeBytes += itemCount *2;
			masks = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				masks[i] = file.readShort();
			}

			itemCount = file.readShort();
			sizeBytes += itemCount *4;
			offsets = new float[itemCount];
			for (int i = 0; i < itemCount; i++) {
				offsets[i] = file.readFloat();
			}
			itemCount = file.readShort();
			sizeBytes += itemCount *2;
			offsetIdx = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				offsetIdx[i] = file.readShort();
			}

			itemCount = file.readShort();
			sizeBytes += itemCount *4;
			rotations = new float[itemCount];
			for (int i = 0; i < itemCount; i++) {
				rotations[i] = file.readFloat();
			}
			itemCount = file.readShort();
			sizeBytes += itemCount *4;
			scales = new float[itemCount];
			for (int i = 0; i < itemCount; i++) {
				scales[i] = file.readFloat();
			}
			itemCount = file.readShort();
			sizeBytes += itemCount *2;
			scaleIdx = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				scaleIdx[i] = file.readShort();
			}

			itemCount = file.readShort();
			sizeBytes += itemCount *4;
			poses = new float[itemCount];
			for (int i = 0; i < itemCount; i++) {
				poses[i] = file.readFloat();
			}

			itemCount = file.readShort();
			layers = new Layer[itemCount];
			for (int i = 0; i < itemCount; i++) {
				layers[i] = new Layer(file);
			}

			// These settings come after the layers in the stream, so reading them earlier would
			// misalign every later field.
			frameCount = file.readShort();
			looping = file.readBoolean();
			hasBlend = file.readBoolean();
			billboardMode = file.readShort();
			noDepthTest = file.readBoolean();
			maskId = file.readShort();
		}
	}

}
