/*
 * Runs compiled script bytecode on a per-instance value stack, with call frames, a window of local
 * slots and a program counter. Function tables are loaded through a shared cache into a
 * name-to-function map. Unknown calls go first to the builtins here and then to the host.
 * Instances form a parent/child tree through the spawn builtins and share static state: globals,
 * defines, a pool of base instances for synchronous invoke, and per-runtime priority maxima.
 * createVm loads a script and can queue it, runStep advances an instance by one step until it
 * pauses or ends, and reset prepares the shared state for the next round of steps.
 */
package engine;

import common.FunctionTable;
import common.Logger;
import common.NameIndex;
import common.ResourceCache;
import common.SceneStack;
import common.ScriptValue;
import core.HashMap;
import core.ObjVector;

import java.text.DecimalFormat;

public final class ScriptVm {

   /**
    * Set by runStep to the instance being stepped; getTrace reads its trace.
    */
   private static ScriptVm running;

   /**
    * Refreshed by reset from the global named Debug; while false, opcode 26 skips forward over the
    * instructions it guards.
    */
   private static boolean debugMode;

   /**
    * Compiled FunctionTables keyed by script path, shared by loadScript and register; unregister
    * only reads it and changes nothing when the path is absent.
    */
   private static ResourceCache cache = new ResourceCache(1048576,
         2097152);

   /**
    * Script-visible globals, selected when a variable index is negative and not -1.
    */
   public static HashMap globals = new HashMap(128);

   /**
    * NameIndex entries shared by all instances; a value's integer picks an entry, and that entry
    * maps a string key to a number when resolveChain creates a missing element.
    */
   private static ObjVector defines;

   /**
    * Six pooled base instances built in the static block; invoke takes the one at the next depth.
    */
   private static ScriptVm[] instances;

   /**
    * One nine-slot argument buffer per pooled instance; tryLocalCall copies builtin arguments into
    * the depth slot for base instances and into slot 0 otherwise.
    */
   private static ScriptValue[][] argBuffers;

   /**
    * invoke copies its result here and returns the slot itself, so a later invoke at the same
    * depth overwrites what an earlier caller received.
    */
   private static ScriptValue[] returnSlots;

   /**
    * Nesting level of invoke; it starts at 1, so the first invoke runs on instances[2].
    */
   private static int depth;

   private static DecimalFormat numberFormat;

   /**
    * Index is the number of decimal places, 0 to 6, for the number-formatting builtin.
    */
   private static String[] decimalPatterns;

   private static ScriptValue scratch;

   /**
    * Sentinel pushed onto pendingCalls for each script-function entry; a return pops down to the
    * newest one and destroys the children queued above it.
    */
   private static Object callMarker;

   /**
    * Per-round sequence number handed out by runStep as runOrder; reset sets it back to zero.
    */
   private static int counter;

   /**
    * Source of every instance's serial, counting all instances including the pooled ones.
    */
   private static int instanceCount;

   /**
    * One-shot priority for the next spawned child; spawnFrom uses it only when positive and then
    * clears it.
    */
   private static int pendingPriority;

   /**
    * initialNodes, initialSlots and initialTemps are one-shot stack sizes for the next child; all
    * three must be at least 1, otherwise the child gets 16, 32 and 64.
    */
   private static int initialNodes;

   private static int initialSlots;

   private static int initialTemps;

   /**
    * Reused builder for the spawned child's function name; spawnFrom clears it after each use.
    */
   private static StringBuffer nameBuffer;

   /**
    * Candidates for the blocking instance; reset moves the best one to the end, and canRun checks
    * against the last entry.
    */
   private static ObjVector allInstances;

   /**
    * Highest priority stepped in this round, one entry per runtime index; cleared by reset.
    */
   private static int[] maxPriorities;

   /**
    * Entry 1 counts instructions in the current round; reset moves it to entry 0, which
    * getCallCount reports.
    */
   private static int[] stats;

   private FunctionDef currentFunction;

   private int priority;

   /**
    * Saved caller state, one per active nested call; running past the end raises a function stack
    * overflow.
    */
   private Frame[] frames;

   private int frameDepth;

   /**
    * Local slots; the current function sees the window that starts at localBase.
    */
   private ScriptValue[] locals;

   private int localBase;

   private ScriptValue[] valueStack;

   /**
    * Index of the next free slot, so the top value is at stackTop - 1.
    */
   private int stackTop;

   /**
    * The three constant pools and code always belong to currentFunction and are reloaded on every
    * enter and leave.
    */
   private String[] stringConsts;

   private float[] floatConsts;

   private int[] intConsts;

   private short[] code;

   /**
    * Zero only before the first instruction; startScript refuses to restart an instance whose pc
    * is not zero.
    */
   private int pc;

   private boolean started;

   private boolean alive;

   private boolean isBase;

   /**
    * suspended records an explicit suspend, and suspendDepth counts pause steps. execute only runs
    * while suspendDepth is zero, and runStep removes one level per step. For example, a depth of 2
    * set during a step means the next step runs nothing and the step after that resumes.
    */
   private boolean suspended;

   private int suspendDepth;

   /**
    * Bytes reserved in initStacks and given back by destroy; for 64 locals it is (64 + 32) * 28 +
    * 2048 = 4736.
    */
   private int memoryBytes;

   /**
    * Shared result object for builtins; every builtin that returns a value overwrites it.
    */
   private ScriptValue returnValue;

   /**
    * Names of the script and of the currently active calls, innermost last.
    */
   private ObjVector trace;

   /**
    * Interleaves callMarkers with children spawned through the second spawn group, so a return can
    * destroy what its call started.
    */
   private ObjVector pendingCalls;

   /**
    * Unique per instance; returned by hashCode and by the spawn builtins.
    */
   private int serial;

   /**
    * Function name to FunctionDef; each name ends in one digit giving its argument count, as in
    * Main_0.
    */
   private HashMap functions;

   /**
    * Variable map for index -1; a child and an invoke runner share it with their source, and
    * loadScript clears it.
    */
   private HashMap localFunctions;

   private ObjVector children;

   private ScriptVm parent;

   /**
    * runKey and runOrder form the score by which reset picks the blocking instance.
    */
   private int runKey;

   private int runOrder;

   private ScriptInterpreter host;

   private String scriptName;

   /**
    * Walks count keys from valueStack[pos] down the element chain of v. A key with no element gets
    * one created, and the chain then resolves it again. The final value is returned with any
    * reference followed.
    */
   private ScriptValue resolveChain(ScriptValue v, int pos,
         int count) {
      for (int i = 0; i < count; i++) {
         ScriptValue key = valueStack[pos + i];
         ScriptValue resolved = v.resolveElement(key, defines);
         if (resolved != null) {
            v = resolved;
            continue;
         }
         // For a string key, the entry in defines chosen by v's integer turns the key into a
         // number, and that number becomes the new element.
         if (key.getType() == 3) {
            NameIndex def = (NameIndex) defines.get(v.toInt());
            returnValue.setNumber(def.indexOf(key.getString()));
            v.assignElement(returnValue, null);
         } else {
            v.assignElement(key, null);
         }
         v = v.resolveElement(key, defines);
      }
      return v.dereference();
   }

   private static ScriptValue lookupIn(HashMap map, String name) {
      return (ScriptValue) map.get(name);
   }

   /**
    * Used by createVm and by the static block, whose pooled instances start with no host.
    */
   private ScriptVm(ScriptInterpreter host, int frameCount, int stackSize,
         int localCount) {
      this.returnValue = new ScriptValue();
      this.trace = new ObjVector();
      this.pendingCalls = new ObjVector();
      this.serial = ++instanceCount;
      this.functions = new HashMap(256);
      this.localFunctions = new HashMap(128);
      this.children = new ObjVector();
      initStacks(host, frameCount, stackSize, localCount);
   }

   /**
    * Builds a child that shares its source's function map and variable map and uses the one-shot
    * stack sizes, consuming them, when all three were set.
    */
   private ScriptVm(ScriptVm source) {
      this.returnValue = new ScriptValue();
      this.trace = new ObjVector();
      this.pendingCalls = new ObjVector();
      this.serial = ++instanceCount;
      this.functions = source.functions;
      this.localFunctions = source.localFunctions;
      this.children = new ObjVector();
      if (initialNodes >= 1 && initialSlots >= 1 && initialTemps >= 1) {
         initStacks(source.host, initialNodes, initialSlots, initialTemps);
         initialNodes = 0;
         initialSlots = 0;
         initialTemps = 0;
      } else {
         initStacks(source.host, 16, 32, 64);
      }
      this.parent = source;
      this.scriptName = source.scriptName;
   }

   public static ScriptValue findGlobal(String key) {
      return lookupIn(globals, key);
   }

   public static ScriptVm createVm(ScriptInterpreter host, int frameCount,
         int stackSize, int localCount, String scriptName, boolean load) {
      ScriptVm vm = new ScriptVm(host, frameCount, stackSize, localCount);
      vm.loadScript(scriptName, load);
      return vm;
   }

   /**
    * Detached children hang under the root. Children spawned from a base runner hang under the
    * runner's parent, because the runner is released when invoke ends. The spawn builtin's name
    * ends in a digit equal to the argument count including the target name. For a name ending in 3
    * with args [Foo, a, b], argc is 2, the child starts Foo_2, and args become [a, b].
    */
   private ScriptVm spawnFrom(ScriptVm source, String callName,
         ScriptValue[] args, boolean detach) {
      ScriptVm parentVm = detach ? getRoot()
            : (source.isBase ? source.parent : source);
      ScriptVm child = new ScriptVm(parentVm);
      int argc = parseArgCount(callName) - 1;
      nameBuffer.append(args[0].getString()).append('_').append(argc);
      String childScript = nameBuffer.toString();
      nameBuffer.setLength(0);
      int i = 0;
      while (i < argc) {
         args[i].setValue(args[i + 1]);
         i++;
      }
      parentVm.children.append(child);
      child.startScript(childScript, args);
      // Because a child of a base runner holds an extra pause, the immediate execute below returns
      // without running anything, and its first instructions wait for a later step.
      if (source.isBase) {
         child.suspendDepth++;
      }
      int priority = pendingPriority;
      if (priority <= 0) {
         child.priority = parentVm.priority;
      } else {
         child.priority = priority;
         pendingPriority = 0;
      }
      SceneStack runtime = child.getHost().getRuntime();
      // Below the highest priority seen this frame: run the child right away
      if (child.priority < maxPriorities[runtime.index()]) {
         runtime.insertObject(child);
         child.execute();
         child.suspendDepth--;
      } else {
         runtime.queueObject(child);
      }
      return child;
   }

   /**
    * Handles the builtin whose first argument names the real target. The target's digit must equal
    * argc - 1. The arguments are shifted down one slot and the stack shrinks by one, so the call
    * looks direct. For example, [Foo_2, a, b] becomes [a, b].
    */
   private String takeCallName(String key, int argc) {
      int hash = key.hashCode();
      // Call-by-name builtin: the first argument holds the target function name
      if (hash >= -1442983381 && hash <= -1442983373) {
         String callName = valueStack[stackTop - argc].getString();
         if (parseArgCount(callName) != argc - 1) {
            throw new EngineException("Don't call function " + callName);
         }
         int i = argc;
         while (i > 0) {
            valueStack[stackTop - i].setValue(valueStack[stackTop - i + 1]);
            i--;
         }
         stackTop--;
         return callName;
      }
      return null;
   }

   public static void clearCache() {
      cache.clear();
   }

   /**
    * Saves the caller's function, pc, localBase and the stack index where the arguments begin. The
    * callee's locals start localCount slots above the caller's base.
    */
   private void enterFunction(int localCount, FunctionDef function, int argc) {
      try {
         frames[frameDepth].set(currentFunction, pc, localBase, stackTop - argc);
         frameDepth++;
      } catch (IndexOutOfBoundsException ex) {
         throw new EngineException("Function stack overflow");
      }
      currentFunction = function;
      localBase += localCount;
      stringConsts = function.strings;
      floatConsts = currentFunction.floats;
      intConsts = currentFunction.ints;
      code = currentFunction.code;
      pc = 0;
   }

   /**
    * A null args array is allowed only when count is zero, as for Main_0.
    */
   private void pushArgs(int count, ScriptValue[] args) {
      int i = 0;
      while (i < count) {
         valueStack[stackTop++].setValue(args[i]);
         i++;
      }
   }

   public static void setConstantRef(ScriptValue v, String key) {
      v.setArrayCursor(defines.indexOf(key));
   }

   /**
    * An existing global is updated in place so references to it see the change; a new key stores a
    * copy of value.
    */
   private static void putGlobalIn(HashMap map, String key,
         ScriptValue value) {
      ScriptValue existing = (ScriptValue) map.get(key);
      if (existing == null) {
         map.put(key, new ScriptValue(value));
      } else {
         existing.setValue(value);
      }
   }

   /**
    * Sizes are raised to at least 16 frames, 64 locals and 32 stack slots. Every ScriptValue is
    * preallocated so the opcodes overwrite slots in place.
    */
   private void initStacks(ScriptInterpreter host, int frameCount,
         int stackSize, int localCount) {
      this.host = host;
      alive = true;
      frames = new Frame[Math.max(frameCount, 16)];
      for (int i = 0; i < frames.length; i++) {
         frames[i] = new Frame();
      }
      locals = new ScriptValue[Math.max(localCount, 64)];
      for (int i = 0; i < locals.length; i++) {
         locals[i] = new ScriptValue();
      }
      valueStack = new ScriptValue[Math.max(stackSize, 32)];
      for (int i = 0; i < valueStack.length; i++) {
         valueStack[i] = new ScriptValue();
      }
      MemoryBudget.reserve(memoryBytes = (locals.length + 32) * 28 + 2048);
   }

   public static void setGlobal(String key, ScriptValue value) {
      putGlobalIn(globals, key, value);
   }

   /**
    * Reads the stack layout [name for a map scope, keys..., count], and leaves stackTop at the
    * first entry. The count includes the name. For global a[1][2] the stack holds a, 1, 2, 3, so
    * two keys are resolved after the name. A read creates a missing variable.
    */
   private ScriptValue popValue(int localIndex) {
      int argc = valueStack[stackTop - 1].toInt();
      int first = stackTop - (argc + 1);
      stackTop = first;
      ScriptValue v;
      if (localIndex < 0) {
         HashMap scope = localIndex == -1 ? localFunctions : globals;
         v = getOrCreate(scope, valueStack[first++].getString()).dereference();
         if (--argc == 0) {
            return v;
         }
      } else {
         v = locals[localBase + localIndex].dereference();
      }
      return resolveChain(v, first, argc);
   }

   private static ScriptValue getOrCreate(HashMap map,
         String key) {
      ScriptValue result = (ScriptValue) map.get(key);
      if (result == null) {
         result = new ScriptValue();
         map.put(key, result);
      }
      return result;
   }

   /**
    * For a script function it returns the definition and leaves the arguments on the stack for
    * enterFunction. Otherwise it runs the builtin, which consumes the arguments, pushes its result
    * and returns null.
    */
   private FunctionDef tryLocalCall(String callName, int argc) {
      FunctionDef function = (FunctionDef) functions.get(callName);
      if (function != null) {
         return function;
      }
      // Not a script function: run it as a builtin and push its result
      ScriptValue[] buffer = argBuffers[isBase ? depth : 0];
      stackTop -= argc;
      for (int i = 0; i < argc; i++) {
         buffer[i].setValue(valueStack[stackTop + i]);
      }
      ScriptValue result = dispatchBuiltin(callName, buffer);
      valueStack[stackTop].setValue(result);
      stackTop++;
      return null;
   }

   /**
    * The score is runKey << 16 | runOrder, and ties go to the later entry. For example, runKey 2
    * with runOrder 7 scores 131079 and beats any instance whose runKey was left at -1 by runStep,
    * since such scores are negative.
    */
   public static void reset() {
      int last = allInstances.size() - 1;
      int pick = -1;
      int best = -1;
      int i = 0;
      while (i <= last) {
         ScriptVm candidate = (ScriptVm) allInstances.get(i);
         if (!candidate.suspended
               && candidate.getHost().getRuntime().isBlocking()) {
            int score = (candidate.runKey << 16) | candidate.runOrder;
            if (score >= best) {
               pick = i;
               best = score;
            }
         }
         i++;
      }
      // Moving the pick to the end is what canRun looks at.
      if (pick >= 0 && pick != last) {
         allInstances.swap(pick, last);
      }
      i = 0;
      while (i < maxPriorities.length) {
         maxPriorities[i] = 0;
         i++;
      }
      stats[0] = stats[1];
      stats[1] = 0;
      ScriptValue flag = findGlobal("Debug");
      if (flag != null) {
         debugMode = flag.isTrueBoolean();
      } else {
         debugMode = false;
      }
      counter = 0;
   }

   public static void removeGlobal(String key) {
      removeKey(globals, key);
   }

   /**
    * Clears both maps before filling them, so earlier functions and -1 scope variables are lost.
    * Functions loaded here are marked native, which protects them from register unless replace is
    * set. With runMain set, the instance is queued at priority 50 and starts at Main_0.
    */
   private void loadScript(String scriptName, boolean runMain) {
      functions.clear();
      localFunctions.clear();
      FunctionTable table = (FunctionTable) cache.get(scriptName);
      if (table == null) {
         table = FunctionTable.parse(scriptName);
         cache.put(table);
      }
      int i = 0;
      while (i < table.names.length) {
         String name = table.names[i];
         FunctionDef def = new FunctionDef(scriptName, name, table.strings[i],
               table.floats[i], table.ints[i], table.codes[i], true);
         functions.put(name, def);
         i++;
      }
      this.scriptName = scriptName;
      if (!runMain) {
         return;
      }
      priority = 50;
      host.getRuntime().queueObject(this);
      startScript("Main_0", null);
   }

   /**
    * Pushes one marker for the entry function and two trace entries: the script line and the call
    * name.
    */
   private void startScript(String callName, ScriptValue[] args) {
      if (pc != 0) {
         return;
      }
      enterScript(callName);
      pushArgs(parseArgCount(callName), args);
      trace.appendLast("Script " + scriptName);
      trace.appendLast(callName);
      pendingCalls.appendLast(callMarker);
      started = true;
   }

   /**
    * Builtins return the shared returnValue or null; names not matched here fall through to the
    * host.
    */
   private ScriptValue dispatchBuiltin(String name,
         ScriptValue[] args) {
      switch (name.hashCode()) {
         case -2060038241:
            allInstances.remove(this);
            return null;
         case -1773536609:
            args[0].getArray().clear();
            return null;
         case -1323136907:
            returnValue.setNumber(priority);
            return returnValue;
         case -1316897676:
            returnValue.setBoolean(allInstances.indexOf(this) >= 0);
            return returnValue;
         case -979743746:
            returnValue.setBoolean(canRun());
            return returnValue;
         case -611829181:
            returnValue.setString(args[0].getTypeName());
            return returnValue;
         case -448178345: {
            ScriptValue lhs = args[0].dereference();
            returnValue.setValue(lhs.removeElement(args[1]));
            return returnValue;
         }
         case -342935076:
            returnValue.setString(scriptName);
            return returnValue;
         case -240364744:
            if (allInstances.indexOf(this) < 0) {
               allInstances.appendLast(this);
            }
            return null;
         case 73596374:
            Logger.log(args[0].toString());
            return null;
         case 86957174:
            // A string argument (type 3) is parsed as an integer, and malformed text yields 0
            // instead of an error.
            if (args[0].getType() == 3) {
               try {
                  returnValue.setNumber(Integer.parseInt(args[0].getString()));
               } catch (Exception ex) {
                  returnValue.setNumber(0);
               }
            } else {
               returnValue.setNumber(args[0].toInt());
            }
            return returnValue;
         case 205528677:
            register(args[0].getString(), false);
            return null;
         case 464674174:
            getHost().getRuntime().removeObject(args[0].toInt());
            return null;
         // Replaces an existing entry with the same name instead of adding a duplicate, keeping
         // its index stable for values that refer to it.
         case 557520195: {
            int index = defines.indexOf(args[0].getString());
            if (index >= 0) {
               defines.set(index,
                     new NameIndex(args[0].getString(), args[1].getString()));
            } else {
               defines.append(
                     new NameIndex(args[0].getString(), args[1].getString()));
            }
            return null;
         }
         case 606431309:
            returnValue.setValue(args[0].dereference().insertAt(args[1].toInt(),
                  args[2]));
            return returnValue;
         case 930210730:
            returnValue.setArray(new ObjVector());
            return returnValue;
         case 1237835885:
            returnValue.setValue(args[0].dereference().append(args[1]));
            return returnValue;
         case 1264181185:
            returnValue.setBoolean(hasFunction(args[0].getString()));
            return returnValue;
         case 1397383784:
            // A string argument is parsed as a float, and malformed text yields 0.0.
            if (args[0].getType() == 3) {
               try {
                  returnValue.setDecimal(Float.parseFloat(args[0].getString()));
               } catch (Exception ex) {
                  returnValue.setDecimal(0.0F);
               }
            } else {
               returnValue.setDecimal(args[0].toFloat());
            }
            return returnValue;
         case 1538270043:
            returnValue.setObject(this);
            return returnValue;
         case 1600144837: {
            ScriptValue lhs = args[0].dereference();
            ScriptVm.setConstantRef(lhs,
                  args[1].getString());
            return null;
         }
         case 2001045816:
            returnValue.setNumber(args[0].length());
            return returnValue;
         case 2004637079:
            unregister(args[0].getString());
            return null;
         // The nine cases share one body, and spawnFrom reads the argument count from the name's
         // last character; the child serial is the result.
         case -1161610552:
         case -1161610551:
         case -1161610550:
         case -1161610549:
         case -1161610548:
         case -1161610547:
         case -1161610546:
         case -1161610545:
         case -1161610544:
            returnValue.setNumber(spawnFrom(this, name, args, false).serial);
            return returnValue;
         // These children are also added to pendingCalls, so opcode 14 destroys them when the
         // calling script function returns.
         case -791767488:
         case -791767487:
         case -791767486:
         case -791767485:
         case -791767484:
         case -791767483:
         case -791767482:
         case -791767481:
         case -791767480: {
            ScriptVm child = spawnFrom(this, name, args, false);
            pendingCalls.appendLast(child);
            returnValue.setNumber(child.serial);
            return returnValue;
         }
         case -526561474:
            returnValue.setString(args[0].toString());
            return returnValue;
         case -526561473:
            // The second argument chooses the decimal places; for example, 2 selects 0.00, which
            // formats 3.14159 as 3.14.
            numberFormat.applyPattern(decimalPatterns[args[1].toInt()]);
            returnValue.setString(numberFormat.format(args[0].toFloat()));
            return returnValue;
         // Detached spawn: the child hangs under the root and is not tied to the current call's
         // return.
         case -28462027:
         case -28462026:
         case -28462025:
         case -28462024:
         case -28462023:
         case -28462022:
         case -28462021:
         case -28462020:
         case -28462019:
            returnValue.setNumber(spawnFrom(this, name, args, true).serial);
            return returnValue;
         case 168237322:
            // Sets stack sizes for the next spawned child, raised to at least 16, 32 and 64.
            initialNodes = Math.max(args[0].toInt(), 16);
            initialSlots = Math.max(args[1].toInt(), 32);
            initialTemps = Math.max(args[2].toInt(), 64);
            return null;
         case 168237323:
            initialNodes = Math.max(args[0].toInt(), 16);
            initialSlots = Math.max(args[1].toInt(), 32);
            initialTemps = Math.max(args[2].toInt(), 64);
            pendingPriority = args[3].toInt();
            return null;
         case 1252859529:
            // A depth of 1 stops execute after this instruction; runStep then removes it, and the
            // next step resumes.
            suspendDepth = 1;
            return null;
         case 1252859530:
            suspendDepth = args[0].toInt();
            return null;
         default:
            return host.dispatch(this, name, args);
      }
   }

   public static ObjVector getTrace() {
      return running.trace;
   }

   /**
    * Stack layout is [name for a map scope, keys..., count, value]; the final element, created if
    * missing, receives the value.
    */
   private void assignValue(int localIndex) {
      ScriptValue value = valueStack[stackTop - 1];
      int argc = valueStack[stackTop - 2].toInt();
      int first = stackTop - (argc + 2);
      stackTop = first;
      ScriptValue v;
      if (localIndex < 0) {
         HashMap scope = localIndex == -1 ? localFunctions : globals;
         v = getOrCreate(scope, valueStack[first++].getString())
               .dereference();
         if (--argc == 0) {
            v.setValue(value);
            return;
         }
      } else {
         v = locals[localBase + localIndex].dereference();
      }
      v = resolveChain(v, first, argc);
      v.setValue(value);
   }

   private static void removeKey(HashMap map, String key) {
      map.remove(key);
   }

   public static int getCounter() {
      return counter;
   }

   /**
    * Stack layout is [name for a map scope, keys..., count, operand, operator]; the target is
    * combined in place through applyBinary.
    */
   private void assignIndexed(int localIndex) {
      int operator = valueStack[stackTop - 1].toInt();
      ScriptValue operand = valueStack[stackTop - 2];
      int argc = valueStack[stackTop - 3].toInt();
      int first = stackTop - (argc + 3);
      stackTop = first;
      ScriptValue v;
      if (localIndex < 0) {
         HashMap scope = localIndex == -1 ? localFunctions : globals;
         v = getOrCreate(scope, valueStack[first++].getString())
               .dereference();
         if (--argc == 0) {
            v.applyBinary(operand, operator);
            return;
         }
      } else {
         v = locals[localBase + localIndex].dereference();
      }
      v = resolveChain(v, first, argc);
      v.applyBinary(operand, operator);
   }

   /**
    * Instructions executed during the round before the last reset, not the number of calls.
    */
   public static int getCallCount() {
      return stats[0];
   }

   /**
    * Starts a fresh top-level run, clearing the frames and the stack; an unknown name throws.
    */
   private void enterScript(String callName) {
      FunctionDef function = (FunctionDef) functions.get(callName);
      if (function == null) {
         throw new EngineException("Invalid function " + callName);
      }
      currentFunction = function;
      localBase = 0;
      stringConsts = function.strings;
      floatConsts = function.floats;
      intConsts = function.ints;
      code = function.code;
      frameDepth = 0;
      stackTop = 0;
      pc = 0;
   }

   /**
    * Takes the final character as one decimal digit: Main_0 gives 0 and Foo_3 gives 3, so at most
    * nine arguments.
    */
   private int parseArgCount(String callName) {
      return callName.charAt(callName.length() - 1) - 48;
   }

   /**
    * Returns true when the code has run to its end, and false when a pause stopped it first.
    */
   private boolean execute() {
      while (suspendDepth == 0 && pc < code.length) {
         stats[1]++;
         // Low 5 bits are the opcode; the rest is the operand, biased by 1024
         // for values and used unbiased as a jump address.
         int word = code[pc++] & 0xFFFF;
         // For example, word 32930 decodes as opcode 32930 & 31 = 2 and address 1029, so argument
         // 5, which pushes the number 5.
         int opcode = word & 31;
         int address = word >> 5;
         int argument = address - 1024;
         switch (opcode) {
            case 1:
               valueStack[stackTop].setBoolean(argument != 0);
               stackTop++;
               break;
            case 2:
               valueStack[stackTop].setNumber(argument);
               stackTop++;
               break;
            case 3:
               valueStack[stackTop].setNumber(intConsts[argument]);
               stackTop++;
               break;
            case 4:
               valueStack[stackTop].setString(stringConsts[argument]);
               stackTop++;
               break;
            // Pushes a copy of the local, following a reference held in the slot.
            case 5:
               ScriptValue src = locals[localBase + argument]
                     .dereference();
               valueStack[stackTop].setValue(src);
               stackTop++;
               break;
            case 6:
               ScriptValue element = popValue(argument);
               valueStack[stackTop].setValue(element);
               stackTop++;
               break;
            // If the local holds a reference (type 6) and the new value is not a reference, the
            // write goes through to the target; storing a reference rebinds the slot itself.
            case 7:
               stackTop--;
               ScriptValue local = locals[localBase + argument];
               if (local.getType() == 6
                     && valueStack[stackTop].getType() != 6) {
                  local = local.dereference();
               }
               local.setValue(valueStack[stackTop]);
               break;
            case 8:
               assignValue(argument);
               break;
            case 9:
               stackTop--;
               break;
            case 10:
               valueStack[stackTop].setNull();
               stackTop++;
               break;
            // Compound assignment to a local: the operand lies below the operator code on the
            // stack.
            case 11:
               stackTop -= 2;
               ScriptValue v = locals[localBase + argument]
                     .dereference();
               v.applyBinary(valueStack[stackTop], valueStack[stackTop + 1]
                     .toInt());
               break;
            case 12:
               assignIndexed(argument);
               break;
            case 13:
               // Compiled code pushes the caller's local count on top of the arguments just before
               // the call.
               int callerLocals = valueStack[--stackTop].toInt();
               String callName = stringConsts[argument];
               int argc = parseArgCount(callName);
               String namedCall = takeCallName(callName, argc);
               if (namedCall != null) {
                  callName = namedCall;
                  argc--;
               }
               trace.appendLast(callName);
               FunctionDef target = tryLocalCall(callName, argc);
               if (target != null) {
                  enterFunction(callerLocals, target, argc);
                  pendingCalls.appendLast(callMarker);
               } else {
                  // Builtins already finished inside tryLocalCall, so their trace entry is dropped
                  // at once.
                  trace.removeLast();
               }
               break;
            case 14:
               // A return at depth 0 ends the script by moving pc to the end of the code.
               if (frameDepth < 1) {
                  pc = code.length;
               } else {
                  trace.removeLast();
                  leaveFunction();
                  while (true) {
                     // Destroys every child queued since this call's marker, then drops the
                     // marker.
                     Object pending = pendingCalls.removeLast();
                     if (pending == callMarker) {
                        break;
                     }
                     ((ScriptVm) pending).destroy();
                  }
               }
               break;
            case 15:
               if (!valueStack[--stackTop].isTruthy()) {
                  pc = address;
               }
               break;
            case 16:
               pc = address;
               break;
            // Compares the top with the value below it. On a match both are popped and control
            // jumps; otherwise only the top is popped, so the subject stays for the next
            // comparison.
            case 17:
               if (valueStack[stackTop - 1].equals(valueStack[stackTop - 2])) {
                  stackTop -= 2;
                  pc = address;
               } else {
                  stackTop--;
               }
               break;
            case 18:
               valueStack[stackTop - 1].applyUnary(argument);
               break;
            case 19:
               stackTop--;
               valueStack[stackTop - 1].applyBinary(valueStack[stackTop],
                     argument);
               break;
            // Pushes a reference to the slot itself, not to its dereferenced value.
            case 20:
               valueStack[stackTop].setReference(locals[localBase + argument]);
               stackTop++;
               break;
            case 21:
               ScriptValue ref = popValue(argument);
               valueStack[stackTop].setReference(ref);
               stackTop++;
               break;
            // Unlike opcode 7, this always overwrites the slot, even when it holds a reference.
            case 22:
               stackTop--;
               locals[localBase + argument].setValue(valueStack[stackTop]);
               break;
            // The local gets an array when it has none, and the value is copied because stack
            // slots are reused.
            case 23:
               ScriptValue var = locals[localBase + argument];
               ObjVector array = var.getArray();
               if (array == null) {
                  array = new ObjVector();
                  var.setArray(array);
               }
               array.append(new ScriptValue(valueStack[--stackTop]));
               break;
            // Conditional jumps that leave the tested value on the stack, as needed when the
            // tested value is also the expression's result.
            case 24:
               if (valueStack[stackTop - 1].isTruthy()) {
                  pc = address;
               }
               break;
            case 25:
               if (!valueStack[stackTop - 1].isTruthy()) {
                  pc = address;
               }
               break;
            // A relative skip, measured from the next instruction.
            case 26:
               if (!debugMode) {
                  pc += argument;
               }
               break;
            case 27:
               valueStack[stackTop].setDecimal(floatConsts[argument]);
               stackTop++;
               break;
            default:
               throw new EngineException("Invalid command " + opcode);
         }
      }
      return pc >= code.length;
   }

   private void leaveFunction() {
      // expected leaves one result slot where the arguments began. If the callee's stack ends
      // elsewhere, its top is copied into that slot. For example, with savedTop 4 and a callee
      // ending at 7, valueStack[6] goes to valueStack[4] and stackTop becomes 5.
      Frame ret = frames[--frameDepth];
      currentFunction = ret.function;
      localBase = ret.savedBase;
      pc = ret.savedPc;
      int expected = ret.savedTop + 1;
      if (stackTop != expected) {
         ScriptValue top = valueStack[expected - 1];
         ScriptValue value = valueStack[stackTop - 1];
         top.setValue(value);
      }
      stackTop = expected;
      stringConsts = currentFunction.strings;
      floatConsts = currentFunction.floats;
      intConsts = currentFunction.ints;
      code = currentFunction.code;
   }

   /**
    * Runs a function to completion on the pooled instance for the next depth, sharing this
    * instance's function map, variable map and priority. A builtin that invokes again uses the
    * next depth. The runner's links are cleared afterwards, and the shared result slot is
    * returned.
    */
   public ScriptValue invoke(String name, ScriptValue[] args) {
      ScriptVm runner = instances[++depth];
      runner.parent = this;
      runner.host = host;
      runner.scriptName = scriptName;
      runner.functions = functions;
      runner.localFunctions = localFunctions;
      runner.priority = priority;
      runner.enterScript(name);
      runner.pushArgs(parseArgCount(name), args);
      while (!runner.execute()) {
         // A pause cannot wait for frames inside a call that returns at once: the call runs on.
         runner.suspendDepth = 0;
      }
      // An empty stack gives a null result.
      if (runner.stackTop > 0) {
         returnSlots[depth].setValue(runner.valueStack[runner.stackTop - 1]);
      } else {
         returnSlots[depth].setNull();
      }
      runner.parent = null;
      runner.host = null;
      runner.scriptName = null;
      runner.functions = null;
      runner.localFunctions = null;
      return returnSlots[depth--];
   }

   public void setRunKey(int key) {
      runKey = key;
   }

   static {
      // Builds six pooled base instances, each with a nine-slot argument buffer and a result slot.
      MemoryBudget.register(cache);
      defines = new ObjVector();
      instances = new ScriptVm[6];
      argBuffers = new ScriptValue[6][];
      returnSlots = new ScriptValue[9];
      for (int i = 0; i < instances.length; i++) {
         instances[i] = new ScriptVm(null, 16, 32, 128);
         ScriptVm base = instances[i];
         base.isBase = true;
         ScriptValue[] buffer = new ScriptValue[9];
         for (int slot = 0; slot < 9; slot++) {
            buffer[slot] = new ScriptValue();
         }
         argBuffers[i] = buffer;
         returnSlots[i] = new ScriptValue();
      }
      depth = 1;
      numberFormat = new DecimalFormat();
      decimalPatterns = new String[] { "0", "0.0", "0.00", "0.000", "0.0000",
            "0.00000", "0.000000" };
      scratch = new ScriptValue();
      callMarker = new Object();
      counter = 0;
      instanceCount = 0;
      nameBuffer = new StringBuffer();
      allInstances = new ObjVector();
      maxPriorities = new int[8];
      stats = new int[2];
   }

   /**
    * Adds the path's functions. A native function from loadScript is kept unless replace is set. A
    * replacement keeps the old owner and native flag, so unregister of this path removes only
    * functions this path added first, and not those that replaced an entry owned by another
    * script.
    */
   public void register(String path, boolean replace) {
      FunctionTable table = (FunctionTable) cache.get(path);
      if (table == null) {
         table = FunctionTable.parse(path);
         cache.put(table);
      }
      int i = 0;
      while (i < table.names.length) {
         FunctionDef existing = (FunctionDef) functions.get(table.names[i]);
         if (existing == null || !existing.isNative || replace) {
            String owner = existing == null ? path : existing.scriptName;
            boolean isNative = existing == null ? false : existing.isNative;
            FunctionDef def = new FunctionDef(owner, table.names[i],
                  table.strings[i],
                  table.floats[i], table.ints[i], table.codes[i], isNative);
            functions.put(table.names[i], def);
         }
         i++;
      }
   }

   /**
    * Names are gathered before any removal so the map is not changed during iteration.
    */
   public void unregister(String path) {
      FunctionTable table = (FunctionTable) cache.get(path);
      if (table == null) {
         return;
      }
      HashMap.Iterator it = functions.values();
      ObjVector keys = new ObjVector();
      while (it.hasNext()) {
         FunctionDef def = (FunctionDef) it.next();
         if (def.scriptName == null || !def.scriptName.equals(path)) {
            continue;
         }
         keys.append(def.functionName);
      }
      int i = 0;
      while (i < keys.size()) {
         functions.remove(keys.get(i));
         i++;
      }
   }

   public boolean hasFunction(String name) {
      return functions.get(name) != null;
   }

   public boolean hasScriptNamed(String name) {
      HashMap.Iterator it = functions.values();
      while (it.hasNext()) {
         FunctionDef def = (FunctionDef) it.next();
         if (def.scriptName.equals(name)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Propagates down the whole child tree, adding one pause level at each instance.
    */
   public void suspend() {
      int i = 0;
      while (i < children.size()) {
         ((ScriptVm) children.get(i)).suspend();
         i++;
      }
      suspended = true;
      suspendDepth++;
   }

   /**
    * Removes one pause level at each instance, never taking a depth below zero.
    */
   public void resume() {
      int i = 0;
      while (i < children.size()) {
         ((ScriptVm) children.get(i)).resume();
         i++;
      }
      suspended = false;
      if (suspendDepth > 0) {
         suspendDepth--;
      }
   }

   /**
    * Repeated calls do nothing. Each child's destroy removes it from this list, so the loop ends.
    * The extra pause level keeps execute from running a dead instance.
    */
   public void destroy() {
      if (!alive) {
         return;
      }
      while (children.size() > 0) {
         ((ScriptVm) children.get(0)).destroy();
      }
      if (parent != null) {
         parent.pendingCalls.remove(this);
         parent.children.remove(this);
      }
      allInstances.remove(this);
      alive = false;
      suspendDepth++;
      MemoryBudget.restore(memoryBytes);
   }

   @Override
   public int hashCode() {
      return serial;
   }

   public boolean isSuspended() {
      return suspended;
   }

   public boolean isAlive() {
      return alive;
   }

   public boolean isBaseInstance() {
      return isBase;
   }

   public int getPriority() {
      return priority;
   }

   public ScriptInterpreter getHost() {
      return host;
   }

   public ScriptVm getRoot() {
      ScriptVm root = this;
      while (root.parent != null) {
         root = root.parent;
      }
      return root;
   }

   /**
    * Base runners defer to the renderer set by runStep. Other instances may run only while their
    * runtime blocks and no scene is running, and then only when the newest candidate is absent, is
    * this instance or one of its ancestors, is suspended, or does not block.
    */
   public boolean canRun() {
      if (isBase) {
         return RenderQueue.getRenderer().canRun();
      }
      if (SceneStack.isRunning() || !getHost().getRuntime().isBlocking()) {
         return false;
      }
      if (allInstances.size() == 0) {
         return true;
      }
      ScriptVm last = (ScriptVm) allInstances.getLast();
      if (last == this || last.suspended
            || !last.getHost().getRuntime().isBlocking()) {
         return true;
      }
      ScriptVm cursor = parent;
      while (cursor != null) {
         if (cursor == last) {
            return true;
         }
         cursor = cursor.parent;
      }
      return false;
   }

   /**
    * Returns true only for an instance that is already dead. Instances that are unstarted or
    * suspended reset their score fields to -1. A running instance records its priority, becomes
    * the renderer and the running instance, is destroyed when its code finishes, and drops one
    * pause level.
    */
   public boolean runStep() {
      if (!alive) {
         return true;
      }
      if (!started || suspended) {
         runOrder = -1;
         runKey = -1;
         return false;
      }
      runOrder = counter++;
      runKey = -1;
      int index = host.getRuntime().index();
      if (priority > maxPriorities[index]) {
         maxPriorities[index] = priority;
      }
      RenderQueue.setRenderer(this);
      ScriptVm.running = this;
      if (execute()) {
         destroy();
      }
      if (suspendDepth > 0) {
         suspendDepth--;
      }
      return false;
   }

   public String getScriptName() {
      return scriptName;
   }

   /**
    * Bytecode and constant pools of one script function, with its owning script and the native
    * flag that register consults.
    */
   private final class FunctionDef {

      public String scriptName;

      public String functionName;

      public String[] strings;

      public float[] floats;

      public int[] ints;

      public short[] code;

      public boolean isNative;

      public FunctionDef(String scriptName, String functionName, String[] strings,
            float[] floats, int[] ints,
            short[] code, boolean isNative) {
         this.scriptName = scriptName;
         this.functionName = functionName;
         this.strings = strings;
         this.floats = floats;
         this.ints = ints;
         this.code = code;
         this.isNative = isNative;
      }
   }

   /**
    * Caller state saved by enterFunction and restored by leaveFunction.
    */
   private final class Frame {

      public FunctionDef function;

      public int savedPc;

      public int savedBase;

      public int savedTop;

      public Frame() {
      }

      public void set(FunctionDef function, int pc, int base, int top) {
         this.function = function;
         savedPc = pc;
         savedBase = base;
         savedTop = top;
      }
   }
}
