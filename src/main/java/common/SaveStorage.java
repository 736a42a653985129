/*
 * Keeps one static map from keys to ScriptValue, tied to a selected file name, and persists it in
 * a tagged binary format. open selects the file and empties the map, and load reads entries into
 * it. put, get and remove work on the map and throw until a file is selected. save writes the
 * whole map and then empties it. readValue and writeValue share the tag scheme and recurse into
 * arrays.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.ObjVector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveStorage {

	static private String						fileName;
	/**
	 * put stores a new ScriptValue built from its argument; load stores the values it reads.
	 */
	static private HashMap	store = new HashMap();

	static public void clear() {
		fileName = null;
		store.clear();
	}

	// Type tags: 1 boolean, 2 int, 3 string, 5 array, 7 float, anything else null.
	static public void readValue(ScriptValue val, DataInputStream input) throws IOException {
		switch (input.readByte()) {
			case 2:
				val.setNumber(input.readInt());
				break;
			case 7:
				val.setDecimal(input.readFloat());
				break;
			case 3:
				val.setString(input.readUTF());
				break;
			case 5:
				// The element count is a signed short, matching writeShort in writeValue; each
				// element carries its own tag and is read recursively.
				short count = input.readShort();
				ObjVector objs = new ObjVector();
				for (short i = 0; i < count; i++) {
					ScriptValue v = new ScriptValue();
					readValue(v, input);
					objs.append(v);
				}
				val.setArray(objs);
				break;
			case 1:
				val.setBoolean(input.readBoolean());
				break;
			default:
				val.setNull();
				break;
		}
	}

	/**
	 * Writes the type tag, then the payload. Any type other than 1, 2, 3, 5 or 7 is written as tag
	 * 0, which readValue turns back into null.
	 */
	static public void writeValue(ScriptValue val, DataOutputStream output) throws IOException {
		switch (val.getType()) {
			case 2:
				output.writeByte(2);
				output.writeInt(val.toInt());
				break;
			case 7:
				output.writeByte(7);
				output.writeFloat(val.toFloat());
				break;
			case 3:
				output.writeByte(3);
				output.writeUTF(val.getString());
				break;
			case 5:
				output.writeByte(5);
				ObjVector objs = val.getArray();
				output.writeShort(objs.size());
				for (int i = 0; i < objs.size(); i++) {
					writeValue((ScriptValue)objs.get(i), output);
				}
				break;
			case 1:
				output.writeByte(1);
				output.writeBoolean(val.isTrueBoolean());
				break;
			default:
				output.writeByte(0);
				break;
		}
	}

	static public void put(String key, ScriptValue value) {
		checkSelected();
		store.put(key, new ScriptValue(value));
	}

	/**
	 * Selecting a file clears the map but does not read the file; the result only says whether the
	 * file exists, and load must follow to fill the map.
	 */
	static public boolean open(String saveFile) {
		store.clear();
		fileName = saveFile;
		return AdaIO.fileIsExist(fileName);
	}

	static public ScriptValue get(String key) {
		checkSelected();
		return (ScriptValue)store.get(key);
	}

	/**
	 * Clears the map and deletes the file, ignoring any failure; the file name stays selected.
	 */
	static public void deleteFile() {
		try {
			store.clear();
			AdaIO.deleteFile(fileName);
		} catch (Exception e) {

		}
	}

	static public void remove(String key) {
		checkSelected();
		store.remove(key);
	}

	/**
	 * The layout is an int entry count, then for each entry a UTF key and a tagged value. Entries
	 * are added to the current map, replacing equal keys. On an exception it returns false and
	 * keeps the entries already read.
	 */
	static public boolean load() {
		if (!AdaIO.fileIsExist(fileName)) {
			return false;
		}
		try {
			BufferedInputStream instream = new BufferedInputStream(AdaIO.getFileContent(fileName));
			DataInputStream stream = new DataInputStream(instream);
			int count = stream.readInt();
			String name;
			ScriptValue val;
			for (int i = 0; i < count; i++) {
				name = stream.readUTF();
				val = new ScriptValue();
				readValue(val, stream);
				store.put(name, val);
			}
			stream.close();
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Builds the same layout load reads in memory, then hands all the bytes to AdaIO in a single
	 * call.
	 */
	static public boolean save() {
		ByteArrayOutputStream output = new ByteArrayOutputStream(8 * 1024);
		DataOutputStream stream = new DataOutputStream(output);
		boolean result = false;
		try {
			stream.writeInt(store.size());
			HashMap.Iterator it = store.keys();
			while (it.hasNext()) {
				String name = (String)it.next();
				ScriptValue val = (ScriptValue)store.get(name);
				stream.writeUTF(name);
				writeValue(val, stream);
			}
			AdaIO.setFileContent(fileName, output.toByteArray(), false);
			result = true;
		} catch (Exception e) {

		}

		// The map is cleared whether or not the write succeeded; the file name stays selected.
		store.clear();
		return result;
	}

	/**
	 * Throws EngineException before the first open and after clear, when no file name is selected.
	 */
	static private void checkSelected() {
		if (fileName == null) {
			throw new engine.EngineException("Haven't select data");
		}
	}

}
