/*
 * Loads a compiled script from a resource into parallel arrays indexed by function number: names,
 * string constants, float constants, int constants and code words. parse reads the whole stream in
 * one pass and adds up an estimated heap size for the cache's memory budget. Any read failure
 * becomes an EngineException naming the script.
 */
package common;

import adapter.AdaIO;
import engine.EngineException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * A compiled script (.cs), read big-endian with DataInputStream:
 *   int functionCount; then per function:
 *     UTF name (writeUTF: u2 byte length + modified UTF-8, e.g. "Main_0"),
 *     int n + n UTF strings, int n + n floats, int n + n ints, int n + n shorts (code words).
 * Cached by script name: equals takes the name, hashCode is the name's.
 */
public final class FunctionTable implements CacheEntry {

	public final String name;

	public String[] names;

	public String[][] strings;

	public float[][] floats;

	public int[][] ints;

	public short[][] codes;

	private int dataSize;

	private FunctionTable(String name) {
		this.name = name;
	}

	public static FunctionTable parse(String name) {
		FunctionTable table = new FunctionTable(name);
		try {
			DataInputStream input = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
			int count = input.readInt();
			table.names = new String[count];
			table.strings = new String[count][];
			table.floats = new float[count][];
			table.ints = new int[count][];
			table.codes = new short[count][];
			for (int f = 0; f < count; f++) {
				table.names[f] = input.readUTF();
				table.strings[f] = new String[input.readInt()];
				for (int i = 0; i < table.strings[f].length; i++) {
					table.strings[f][i] = input.readUTF();
					// The estimate counts two bytes per character plus 16 per string.
					table.dataSize += table.strings[f][i].length() * 2 + 16;
				}
				table.floats[f] = new float[input.readInt()];
				for (int i = 0; i < table.floats[f].length; i++) table.floats[f][i] = input.readFloat();
				table.ints[f] = new int[input.readInt()];
				for (int i = 0; i < table.ints[f].length; i++) table.ints[f][i] = input.readInt();
				table.codes[f] = new short[input.readInt()];
				for (int i = 0; i < table.codes[f].length; i++) table.codes[f][i] = input.readShort();
				// Example: 2 floats, 3 ints and 10 code words add 8 + 12 + 20 + 64 = 104 bytes.
				table.dataSize += table.floats[f].length * 4 + table.ints[f].length * 4 + table.codes[f].length * 2 + 64;
			}
			input.close();
		} catch (Exception exception) {
			exception.printStackTrace(System.out);
			// Missing and truncated resources take this same path.
			throw new EngineException("Don't load script " + name);
		}
		return table;
	}

	/** Always evictable: a table is only read when its script is loaded. */
	public boolean isExpired() {
		return true;
	}

	public int getMemorySize() {
		return dataSize;
	}

	/**
	 * Holds only heap arrays, so there is nothing extra to free.
	 */
	public void release() {
	}

	public boolean equals(Object other) {
		// Compares the name with the other object, so a table equals its name string but never
		// another table. Lookups that call the stored entry's equals, as ObjVector.indexOf does,
		// therefore find a table by its name.
		return name.equals(other);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
