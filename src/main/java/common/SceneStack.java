/*
 * Manages a static list of scene stacks. Each stack holds a stack of script states and a list of
 * script objects run in priority order. pushScene adds a stack on top, and dispatchKey sends input
 * to each stack's top state, from the topmost stack down. updateStack, once per frame, sets each
 * stack's active and paused flags from the top down, then runs every stack's frame from the bottom
 * up. Pushing, replacing or popping a state restarts a two-frame change counter that isRunning
 * reports.
 */
package common;

import core.ObjVector;

import engine.EngineBase;
import engine.RenderQueue;
import engine.ScriptInterpreter;
import engine.ScriptVm;

public final class SceneStack {
	/**
	 * Set to 2 by every push, replace or pop; each updateStack lowers it by one, so isRunning
	 * stays true for the next two updates.
	 */
	static private int			changeFrames;
	static private ObjVector	stacks = new ObjVector();
	/**
	 * Shared result of countAll, holding the stack count and the total state count, and
	 * overwritten on each call.
	 */
	static private int[]		counts = new int[2];
	/**
	 * Shared argument buffer for dispatchKey, with room for nine values, refilled on each matching
	 * call.
	 */
	static private ScriptValue[]		args = new ScriptValue[9];

	public int index() {
		return this.index;
	}

	/**
	 * True for a transparent stack, or for one that the last updateStack left active.
	 */
	public boolean isBlocking() {
		return transparent || active;
	}

	public int repeatCount() {
		return repeat;
	}

	public int limit() {
		return limit;
	}

	private int index;

	/**
	 * Stops playback of every state in every stack before dropping all stacks.
	 */
	static public void clear() {
		for (int i = 0; i < stacks.size(); i++) {
			ObjVector states = ((SceneStack)stacks.get(i)).states;
			for (int j = 0; j < states.size(); j++) {
				ScriptInterpreter state = (ScriptInterpreter)states.get(j);
				state.stopPlayback();
			}
		}
		stacks.clear();
	}

	static public void start(EngineBase engine) {
		SceneStack.pushScene(engine, "start.cs", true, true);
	}

	// The last character of the key gives the number of arguments.
	static public int dispatchKey(String key, ScriptValue value, boolean once, SceneStack ignore) {
		int count = 0;
		// Walks from the top stack down, skipping ignore, and invokes the key on each stack's top
		// state that defines it. With once set, only the topmost such state is called. The result
		// is the number of states invoked.
		for (int i = stacks.size() - 1; i >= 0; i--) {
			SceneStack stack = (SceneStack)stacks.get(i);
			if (stack == ignore) {
				continue;
			}
			ScriptInterpreter state = (ScriptInterpreter)stack.states.getLast();
			if (state.hasFunction(key)) {
				// For example, a key ending in "2" passes the first two elements of value's array;
				// a digit of 0 or 1 passes value itself as args[0].
				int argCount = key.charAt(key.length() - 1) - '0';
				if (argCount > 1) {
					for (int arg = 0; arg < argCount; arg++) {
						args[arg] = (ScriptValue)value.getArray().get(arg);
					}
				} else {
					args[0] = value;
				}
				state.invoke(key, args);
				count++;
				if (once) {
					break;
				}
			}
		}
		return count;
	}

	/**
	 * The first state is pushed before the stack joins the list; index is the list size at that
	 * moment and is not updated afterwards.
	 */
	static public void pushScene(EngineBase engine, String firstState, boolean blocking, boolean transparent) {
		SceneStack stack = new SceneStack(engine, blocking, transparent);
		stack.pushState(firstState);
		stack.index = stacks.size();
		stacks.append(stack);
		changeFrames = 2;
		engine.setFrameSkip(3);
	}

	static public boolean hasKey(String key) {
		for (int i = stacks.size() - 1; i >= 0; i--) {
			SceneStack stack = (SceneStack)stacks.get(i);
			for (int j = 0; j < stack.objects.size(); j++) {
				ScriptVm obj = (ScriptVm)stack.objects.get(j);
				if (obj.hasScriptNamed(key)) {
					return true;
				}
			}
		}
		return false;
	}

	static public void updateStack() {
		int top = stacks.size() - 1;
		if (top < 0) {
			return;
		}
		SceneStack stack = (SceneStack)stacks.get(top);
		stack.paused = false;
		stack.active = true;
		// block starts as the top stack's blocking flag and stays true once set. Going down, an
		// opaque stack becomes active only if it was not paused, and then becomes paused when
		// something above blocks. Transparent stacks are always active. For example, with a
		// blocking top over two opaque stacks, both get paused set, and on the next update their
		// active becomes false.
		boolean block = stack.blocking;
		for (int i = top - 1; i >= 0; i--) {
			SceneStack stack2 = (SceneStack)stacks.get(i);
			if (!stack2.transparent) {
				stack2.active = !stack2.paused;
				stack2.paused = block;
			} else {
				stack2.active = true;
			}
			if (!block) {
				block = stack2.blocking;
			}
		}
		ScriptVm.reset();
		// Every stack runs its frame, paused or not, from bottom to top; paused only feeds the
		// active flag.
		for (int i = 0; i <= top; i++) {
			SceneStack stack2 = (SceneStack)stacks.get(i);
			stack2.runFrame();
		}
		if (changeFrames > 0) {
			changeFrames--;
		}
	}

	static public int countObjects() {
		int result = 0;
		for (int i = stacks.size() - 1; i >= 0; i--) {
			SceneStack stack = (SceneStack)stacks.get(i);
			result += stack.objects.size();
		}
		return result;
	}

	static public boolean isRunning() {
		return changeFrames > 0;
	}

	static public int[] countAll() {
		counts[0] = stacks.size();
		counts[1] = 0;
		for (int i = 0; i < stacks.size(); i++) {
			counts[1] += ((SceneStack)stacks.get(i)).states.size();
		}
		return counts;
	}

	static public int size() {
		return stacks.size();
	}

	/**
	 * Returns the script name playing in the top state of the stack at this position.
	 */
	static public String keyOf(int index) {
		SceneStack stack = (SceneStack)stacks.get(index);
		ScriptInterpreter state = (ScriptInterpreter)stack.states.getLast();
		return state.getPlayback().getScriptName();
	}

	/**
	 * Stops and removes every state whose script has this name; i-- re-checks the slot that the
	 * removal shifted down.
	 */
	private void removeState(String name) {
		for (int i = 0; i < states.size(); i++) {
			ScriptInterpreter state = (ScriptInterpreter)states.get(i);
			if (state.getPlayback().getScriptName().equals(name)) {
				state.stopPlayback();
				states.remove(i);
				i--;
			}
		}
	}

	// Keeps objects ordered by priority; equal priorities keep insertion order.
	public void insertObject(ScriptVm obj) {
		int index = objects.size();
		// Scans back from the end past objects of higher priority. For example, with priorities 1,
		// 3, 5, a new 3 stops at the existing 3 and is inserted at index 2.
		while (index > 0) {
			ScriptVm other = (ScriptVm)objects.get(index - 1);
			if (obj.getPriority() >= other.getPriority()) {
				break;
			}
			index--;
		}
		objects.insert(index, obj);
	}

	public void setBlocking(boolean block) {
		blocking = block;
	}

	/**
	 * Searches pending first, then objects, and destroys only the first object whose hashCode
	 * equals hash; nothing is removed from either list here.
	 */
	public void removeObject(int hash) {
		for (int i = 0; i < pending.size(); i++) {
			ScriptVm obj = (ScriptVm)pending.get(i);
			if (obj.hashCode() != hash) {
				continue;
			}
			obj.destroy();
			return;
		}
		for (int i = 0; i < objects.size(); i++) {
			ScriptVm obj = (ScriptVm)objects.get(i);
			if (obj.hashCode() != hash) {
				continue;
			}
			obj.destroy();
			break;
		}
	}

	/**
	 * Queued objects join the priority-ordered list at the start of the next flushObjects, not
	 * immediately.
	 */
	public void queueObject(ScriptVm obj) {
		pending.append(obj);
	}

	public void pushState(String name) {
		// Suspends the current top, then drops any state with the same name, so each name appears
		// once.
		if (states.size() > 0) {
			ScriptInterpreter top = (ScriptInterpreter)states.getLast();
			top.suspendPlayback();
			removeState(name);
		}
		ScriptInterpreter state = host.createScene(this, name);
		states.append(state);
		changeFrames = 2;
	}

	/**
	 * Unlike pushState, stops and drops the current top instead of suspending it, then removes any
	 * other state with the same script name before adding the new one.
	 */
	public void replaceState(String script) {
		if (states.size() > 0) {
			((ScriptInterpreter)states.removeLast()).stopPlayback();
			removeState(script);
		}
		ScriptInterpreter state = host.createScene(this, script);
		states.append(state);
		changeFrames = 2;
	}

	public void setRepeat(int count) {
		repeat = count;
	}

	/**
	 * Clamps to 0..100; for example, 150 becomes 100 and -5 becomes 0.
	 */
	public void setLimit(int lim) {
		limit = Math.max(0, Math.min(lim, 100));
	}

	/**
	 * Runs repeat passes per frame, flushing the top state each pass. Rendering is suspended on
	 * every pass but the last, so with repeat 3 only the third pass renders. With repeat 0 or
	 * less, nothing runs.
	 */
	private void runFrame() {
		ScriptInterpreter top = (ScriptInterpreter)states.getLast();
		int passes = repeat;
		for (int i = 0; i < passes; i++) {
			top.flushPending();
			RenderQueue.setSuspended(passes > 1 && i < passes - 1);
			flushObjects();
		}
	}

	/**
	 * Pending objects are inserted by priority before stepping. An object whose runStep returns
	 * true is removed, and --j keeps the following object from being skipped.
	 */
	private void flushObjects() {
		if (pending.size() > 0) {
			for (int i = 0; i < pending.size(); i++) {
				insertObject((ScriptVm)pending.get(i));
			}
			pending.clear();
		}
		for (int j = 0; j < objects.size(); j++) {
			ScriptVm obj = (ScriptVm)objects.get(j);
			if (obj.runStep()) {
				objects.remove(j);
				--j;
			}
		}
	}

	/**
	 * Stops every state except the top and keeps only the top in the list; the top's playback is
	 * left running.
	 */
	public void collapseStates() {
		for (int i = 0; i < states.size() - 1; i++) {
			((ScriptInterpreter)states.get(i)).stopPlayback();
		}
		ScriptInterpreter top = (ScriptInterpreter)states.getLast();
		states.clear();
		states.append(top);
	}

	/**
	 * If states remain, the new top resumes and frame skip becomes 1. If the last state was
	 * popped, the whole stack leaves the static list and frame skip becomes 2.
	 */
	public void popState() {
		ScriptInterpreter top = (ScriptInterpreter)states.removeLast();
		top.stopPlayback();
		changeFrames = 2;
		if (states.size() > 0) {
			ScriptInterpreter next = (ScriptInterpreter)states.getLast();
			next.resumePlayback();
			next.getHost().setFrameSkip(1);
		} else {
			stacks.remove(this);
			top.getHost().setFrameSkip(2);
		}
	}
	
	/**
	 * paused and active are written only by updateStack.
	 */
	private boolean							paused;
	private boolean							active;
	private ObjVector							states = new ObjVector();
	private ObjVector							objects = new ObjVector();
	private ObjVector							pending = new ObjVector();
	/**
	 * Number of passes runFrame makes per frame.
	 */
	private int									repeat = 1;
	private int									limit = 100;
	private EngineBase							host;
	/**
	 * A transparent stack stays active under a blocking one and also reports true from isBlocking.
	 */
	private boolean							transparent;
	private boolean							blocking;

	public SceneStack(EngineBase eng, boolean blocking, boolean transparent) {
		host = eng;
		this.blocking = blocking;
		this.transparent = transparent;
	}
}
