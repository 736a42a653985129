/*
 * Drives the script VM and the classes around it through their Java calls. Each script test first
 * writes a compiled function with script(), then builds a VM on that file with ScriptVm.createVm,
 * runs it and checks globals, thread state or native dispatch. The other tests call SaveStorage,
 * DataTable, ResourceCache, ScriptFunction.setTarget and the split escaping directly. setUp
 * initialises AdaIO before every test. Globals are read through the static ScriptVm.findGlobal,
 * and each test uses different global names.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.AdaIO;
import common.CacheEntry;
import common.ResourceCache;
import common.SaveStorage;
import common.SceneStack;
import common.ScriptFunction;
import common.ScriptValue;
import core.ObjVector;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VM's jobs through their Java entry points, on hand-made scripts of the VM's own opcodes. */
@RunWith(RobolectricTestRunner.class)
public class ScriptVmTest {

    /**
     * Packs one instruction word: the opcode in the low five bits and, above it, the argument
     * biased by 1024 so that negatives stay non-negative. The short cast keeps the low 16 bits, so
     * arguments from -1024 to 1023 fit; for example op(8, -2) is (1022 << 5) | 8 = 32712.
     */
    private static short op(int opcode, int argument) {
        return (short) (((argument + 1024) << 5) | opcode);
    }

    /** One compiled script (the FunctionTable layout) with one function, into the update folder. */
    private static void script(String file, String function, String[] strings, short... code) throws IOException {
        // Writes big-endian through DataOutputStream in this order: a count of 1, the function
        // name, the string table preceded by its size, two zero ints, then the code length and the
        // code words.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF(function);
        out.writeInt(strings.length);
        for (String s : strings) out.writeUTF(s);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(code.length);
        for (short word : code) out.writeShort(word);
        // createVm and register later name the file without this folder prefix.
        AdaIO.setFileContent(AdaIO.UpdateDirectory + "/" + file, bytes.toByteArray(), false);
    }

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with AdaIO initialised on the Robolectric
        // application and patching on, whatever an earlier test changed.
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        AdaIO.usePatch(true);
    }

    @Test
    public void functionsArraysGlobalsAndIncludes() throws IOException {
        // Main_0: Sum = Twice_1(3 + 4); List = [Sum, 5]  (Twice_1 comes from an included script)
        script("main.cs", "Main_0", new String[] {"Sum", "Twice_1", "List"},
                op(2, 3), op(2, 4), op(19, 11), op(2, 2), op(13, 1), op(22, 0),
                op(4, 0), op(2, 1), op(5, 0), op(8, -2),
                op(5, 0), op(23, 1), op(2, 5), op(23, 1),
                op(4, 2), op(2, 1), op(5, 1), op(8, -2), op(14, 0));
        // Sum must come out as 14, twice the 7 that Main_0 passes in.
        script("twice.cs", "Twice_1", new String[0], op(22, 0), op(5, 0), op(5, 0), op(19, 11), op(14, 0));
        ScriptVm vm = ScriptVm.createVm(null, 0, 0, 0, "main.cs", false);
        // Registering twice.cs after the VM is built but before invoke is enough for Main_0's call
        // to find Twice_1 by name.
        vm.register("twice.cs", false);
        vm.invoke("Main_0", null);
        assertEquals(14, ScriptVm.findGlobal("Sum").toInt());
        ObjVector list = ScriptVm.findGlobal("List").getArray();
        assertEquals(2, list.size());
        assertEquals(14, ((ScriptValue) list.get(0)).toInt());
        assertEquals(5, ((ScriptValue) list.get(1)).toInt());
        // unregister drops the included script's functions, so hasFunction no longer finds
        // Twice_1.
        vm.unregister("twice.cs");
        assertFalse(vm.hasFunction("Twice_1"));
    }

    @Test
    public void saveStorageKeepsRecordsAcrossOpen() {
        // clear comes first, so no earlier record or open file carries over; a put before any open
        // must throw EngineException.
        SaveStorage.clear();
        try {
            SaveStorage.put("score", new ScriptValue(1));
            fail("put before open");
        } catch (EngineException expected) {
        }
        // With nothing saved under this name, open answers false but still lets put and save go
        // ahead; after save, the same open answers true and load brings back both the number and
        // the nested array.
        assertFalse(SaveStorage.open("save.dat"));
        ScriptValue list = new ScriptValue();
        list.getArray().append(new ScriptValue("sword"));
        SaveStorage.put("score", new ScriptValue(42));
        SaveStorage.put("items", list);
        assertTrue(SaveStorage.save());
        assertTrue(SaveStorage.open("save.dat"));
        assertTrue(SaveStorage.load());
        assertEquals(42, SaveStorage.get("score").toInt());
        assertEquals("sword", ((ScriptValue) SaveStorage.get("items").getArray().get(0)).getString());
    }

    @Test
    public void dataTableReadsRowsByColumnType() throws IOException {
        // A pool string is a short length followed by UTF-16 chars from writeChars, so "sword"
        // takes 2 + 10 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(100);
        out.writeInt(1);                // string pool
        out.writeShort(5);
        out.writeChars("sword");
        out.writeInt(2);                // columns: a pooled string, an int
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(2);
        out.writeInt(2);                // one row, its data at 0
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(10);               // row: column sizes, then values
        out.writeShort(2);
        out.writeShort(4);
        out.writeShort(0);
        out.writeInt(99);
        // The file name 7.te is what makes this table number 7 for getItemCount and
        // loadItemSimple.
        AdaIO.setFileContent(AdaIO.UpdateDirectory + "/7.te", bytes.toByteArray(), false);
        assertEquals(1, DataTable.getItemCount(7));
        // Each column value comes back wrapped in a one-element array, hence the double
        // unwrapping: column 0 resolves to its pooled string, column 1 holds the int.
        ObjVector row = DataTable.loadItemSimple(7, 1, true).getArray();
        assertEquals("sword", ((ScriptValue) ((ScriptValue) row.get(0)).getArray().get(0)).getString());
        assertEquals(99, ((ScriptValue) ((ScriptValue) row.get(1)).getArray().get(0)).toInt());
    }

    @Test
    public void aThreadStopsByTheSerialThatItsSpawnHandsOut() throws IOException {
        // the thread-stop builtin hands its argument, a spawned thread's serial, to removeObject
        script("thread.cs", "Main_0", new String[0], op(14, 0));
        SceneStack scene = new SceneStack(null, false, true);
        ScriptInterpreter host = new ScriptInterpreter(null, scene);
        ScriptVm thread = ScriptVm.createVm(host, 16, 32, 64, "thread.cs", true);
        ScriptVm other = ScriptVm.createVm(host, 16, 32, 64, "thread.cs", true);
        // The serial is the VM's hashCode, so removing by it must stop exactly that thread and
        // leave the other one, built from the same file, alive.
        scene.removeObject(thread.hashCode());
        assertFalse(thread.isAlive());
        assertTrue(other.isAlive());
    }

    @Test
    public void evictionTakesTheMostRecentlyUsedEntryToo() {
        // evictableSize counts it, so MemoryBudget.makeRoom would pick this cache for ever
        final boolean[] released = new boolean[1];
        ResourceCache cache = new ResourceCache();
        cache.put(new CacheEntry() {
            public boolean isExpired() { return true; }
            public int getMemorySize() { return 100000; }
            public void release() { released[0] = true; }
        });
        assertEquals(100000, cache.evictableSize());
        // Entries are evicted whole: asking for 70000 frees all 100000, releases the entry and
        // leaves nothing evictable.
        assertEquals(100000, cache.evict(70000));
        assertTrue(released[0]);
        assertEquals(0, cache.evictableSize());
    }

    @Test
    public void splitTakesItsDelimiterLiterally() throws Exception {
        // the split builtin splits on what escapeRegex makes of its delimiter
        Method escape = ScriptInterpreter.class.getDeclaredMethod("escapeRegex", String.class);
        escape.setAccessible(true);
        ScriptInterpreter host = new ScriptInterpreter(null, new SceneStack(null, false, true));
        // Each delimiter is a regex metacharacter: an unescaped split("*") or split("?") throws
        // PatternSyntaxException, and split("^") matches only the start and leaves "a^b" whole, so
        // either way the array check would fail.
        for (String delimiter : new String[] {"*", "?", "^"}) {
            String pattern = (String) escape.invoke(host, delimiter);
            assertArrayEquals(new String[] {"a", "b"}, ("a" + delimiter + "b").split(pattern));
        }
    }

    @Test
    public void anInvokedFunctionRunsOnThroughAPause() throws Exception {
        // Main_0: Pause_0(); Done = 1  (Pause_0, the test's own native function, pauses the calling VM)
        script("pause.cs", "Main_0", new String[] {"Pause_0", "Done"},
                op(2, 0), op(13, 0), op(9, 0), op(4, 1), op(2, 1), op(2, 1), op(8, -2), op(14, 0));
        // Every native call, here Pause_0, suspends the calling VM and returns null.
        ScriptInterpreter host = new ScriptInterpreter(null, new SceneStack(null, false, true)) {
            @Override
            public ScriptValue dispatch(ScriptVm vm, String cmdName, ScriptValue[] args) {
                vm.suspend();
                return null;
            }
        };
        ScriptVm vm = ScriptVm.createVm(host, 16, 32, 64, "pause.cs", false);
        // on a thread of its own, so that a call that never returns fails the test instead of hanging it
        Thread call = new Thread(() -> vm.invoke("Main_0", null));
        // A daemon thread cannot keep the JVM alive if the call hangs, and join waits at most 10
        // s.
        call.setDaemon(true);
        call.start();
        call.join(10000);
        assertFalse(call.isAlive());
        // Done is 1 only if invoke ran Main_0 past the suspension.
        assertEquals(1, ScriptVm.findGlobal("Done").toInt());
    }

    @Test
    public void aTargetWithoutAMatchKeepsTheGivenArgs() {
        // the one entry of this name wants argument 2, so argument 1 has no match
        ObjVector links = new ObjVector();
        ScriptValue link = new ScriptValue();
        link.setObject(new ScriptFunction("Hit", 2, "OnHit", 5, null, null, new ObjVector()));
        links.append(link);
        ScriptFunction out = new ScriptFunction();
        // setTarget fills out in place from the links whose name matches.
        ScriptFunction.setTarget("Hit", 1, links, out);
        assertEquals("Hit", out.name);
        // With no entry matching argument 1, out keeps the name and the very list object passed
        // in.
        assertSame(links, out.args);
    }
}
