/*
 * Writes a script file by hand in the layout FunctionTable.parse reads and checks every section it
 * fills. The layout is a count-prefixed list of function names, then strings, floats, ints and
 * finally the 16-bit code words, all in DataOutputStream's big-endian form. Files are served from
 * the update directory once AdaIO has the patch switched on, which setUp does before each test.
 */
package common;

import static org.junit.Assert.*;

import adapter.AdaIO;
import engine.EngineException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunctionTableTest {

	@Before
	public void setUp() {
		AdaIO.initialize(RuntimeEnvironment.getApplication());
		AdaIO.usePatch(true);
	}

	@Test
	public void parsesHandMadeScript() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeUTF("Main_0");
		out.writeInt(1); out.writeUTF("hi");
		out.writeInt(1); out.writeFloat(1.5f);
		out.writeInt(1); out.writeInt(65536);
		out.writeInt(2); out.writeShort((1824 << 5) | 2); out.writeShort(14);
		// parse is given only "t.cs" and finds it under update/.
		AdaIO.setFileContent("update/t.cs", bytes.toByteArray(), false);

		FunctionTable table = FunctionTable.parse("t.cs");
		assertArrayEquals(new String[] { "Main_0" }, table.names);
		assertArrayEquals(new String[] { "hi" }, table.strings[0]);
		assertEquals(1.5f, table.floats[0][0], 0f);
		assertArrayEquals(new int[] { 65536 }, table.ints[0]);
		// The first code word lies above the short range, so it is compared after the same cast
		// that writeShort's 16 bits come back as.
		assertArrayEquals(new short[] { (short) ((1824 << 5) | 2), 14 }, table.codes[0]);
		// A table equals its file name and hashes like it, so it can be looked up by that name.
		assertTrue(table.equals("t.cs"));
		assertEquals("t.cs".hashCode(), table.hashCode());
	}

	@Test(expected = EngineException.class)
	public void missingScriptFails() {
		// No such file exists, so parse throws rather than returning an empty table.
		FunctionTable.parse("absent.cs");
	}
}
