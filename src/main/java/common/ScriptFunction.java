package common;

import core.ObjVector;

public final class ScriptFunction {
	
	public int type;
	
	public String name;
	
	public int index;
	
	public String targetName;
	
	public int targetIndex;
	
	public ScriptValue target;
	
	public ObjVector args;
	
	public String text;
	
	public ScriptValue parent;
	
	public String[] parts;

	/**
	 * Returns null when args is null or index is past the end. A negative index is not checked.
	 */
	static public ScriptValue fetch(int index, ObjVector args) {
		if (args != null && index < args.size()) {
			return ((ScriptValue) args.get(index)).dereference();
		}
		return null;
	}

	/**
	 * First resets out to name, index and args. Then the first entry with the same name hash and
	 * no parent is used. A negative index in that entry matches any index; otherwise it must
	 * equal index, and out takes its targetIndex. Without a match, out keeps the reset values.
	 */
	static public void setTarget(String name, int index, ObjVector args, ScriptFunction out) {
		out.name = name;
		out.index = index;
		out.args = args;
		out.target = null;
		out.text = null;
		if (name != null && args != null) {
			for (int i = 0; i < args.size(); i++) {
				ScriptFunction other = (ScriptFunction) ((ScriptValue) args.get(i)).getObject();
				if (name.hashCode() != other.name.hashCode() || other.parent != null) {
					continue;
				}
				if (other.index < 0) {
					out.name = other.targetName;
				} else if (other.index == index) {
					out.name = other.targetName;
					out.index = other.targetIndex;
				} else {
					continue;
				}
				out.args = other.args;
				out.text = other.text;
				out.target = other.target;
				return;
			}
		}
	}

	public ScriptFunction() {
		
	}

	public ScriptFunction(String name, int index, String targetName, int targetIndex, ScriptValue target, String text,
			ObjVector args) {
		this.name = name;
		this.index = index;
		this.targetName = targetName;
		this.targetIndex = targetIndex;
		this.target = target;
		this.text = text;
		this.args = args;
	}

	public ScriptFunction(String name, ScriptValue parent, String table) {
		this.name = name;
		this.parent = parent;
		// Split on commas without trimming, so spaces stay in the parts.
		this.parts = table.split(",");
	}
}
