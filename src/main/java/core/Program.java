/*
 * Holds a shader program's source file names together with its GL program and shader ids, which
 * all start at 0.
 */
package core;

/**
 * A shader program: its source file names and GL ids (0 = not built).
 */
public class Program {
	public String vsFile;
	public String fsFile;
	public int pg;
	public int vs;
	public int fs;

	public Program(String vsFile, String fsFile) {
		this.vsFile = vsFile;
		this.fsFile = fsFile;
	}
}
