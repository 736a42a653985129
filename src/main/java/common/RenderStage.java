/*
 * Holds one render stage's settings: type, flags, target names, spread, position, size and order.
 * They are filled from a binary stream, from an array script node, or copied from another stage.
 * The stream constructor reads fields in a fixed order and then applies defaults. With no name
 * read, the defaults are chosen by type; with a name, they are chosen by that name's hash.
 */
package common;

import core.ObjVector;

import java.io.DataInputStream;

public final class RenderStage {
	public float sizeY;

	public float sizeX;

	public float posY;

	public float posX;

	public float spreadY;

	public float spreadX;

	public String lightName;

	public String blurName;

	public String depthName;

	public String colorName;

	public String name;

	public int order;

	public boolean visible;

	public boolean translucent;

	public int type;

	public boolean geometry;

	public VertexSource colorTarget;

	public VertexSource depthTarget;

	public VertexSource blurTarget;

	public VertexSource lightTarget;

	/**
	 * Reads a presence flag first and reads a UTF string only when it is true; otherwise it
	 * returns null and consumes nothing more.
	 */
	private static String readOptionalString(DataInputStream in) throws Exception {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * With no name, the type picks a default name and may set geometry, blurName and spread; for
	 * example, type 2 gives "geometry_light", blur "shadowmap" and spread 9 by 1, and any unlisted
	 * type falls back to "geometry" with geometry set. With a name, its hash picks similar
	 * overrides, and unmatched names change nothing.
	 */
	private void applyDefaults() {
		if (name == null) {
			switch (type) {
				case 1:
					name = "geometry_lightmap";
					break;
				case 2:
					name = "geometry_light";
					geometry = true;
					blurName = "shadowmap";
					spreadX = 9f;
					spreadY = 1f;
					break;
				case 4:
					name = "geometry_sky";
					break;
				case 5:
					name = "geometry_twist";
					blurName = "post";
					break;
				case 7:
					name = "geometry_project";
					geometry = true;
					blurName = "blurmap";
					break;
				default:
					name = "geometry";
					geometry = true;
					break;
			}
		} else {
			// Hash codes of the known stage names.
			switch (name.hashCode()) {
				case 816317193:
				case 1174494491:
					blurName = "shadowmap";
					spreadX = 9f;
					spreadY = 1f;
					break;
				case 824124698:
				case 811783535:
					type = 5;
					blurName = "post";
					break;
				case 1534943619:
				case -356473684:
					geometry = true;
					break;
				case -1978046388:
					blurName = "blurmap";
					break;
			}
		}
	}

	public RenderStage() {
		
	}

	/**
	 * The stream layout must match this order exactly: int type, two booleans, five optional
	 * strings, six floats, then an int order.
	 */
	public RenderStage(DataInputStream in) throws Exception {
		type = in.readInt();
		translucent = in.readBoolean();
		visible = in.readBoolean();
		name = readOptionalString(in);
		colorName = readOptionalString(in);
		depthName = readOptionalString(in);
		blurName = readOptionalString(in);
		lightName = readOptionalString(in);
		spreadX = in.readFloat();
		spreadY = in.readFloat();
		posX = in.readFloat();
		posY = in.readFloat();
		sizeX = in.readFloat();
		sizeY = in.readFloat();
		order = in.readInt();
		// Runs last, so the defaults overwrite blurName, spread and type as they were just read.
		applyDefaults();
	}

	/**
	 * Maps slots by position: 0 type, 1-2 flags, 3-7 names, 8 order, 9-10 size, 11-12 spread,
	 * 13-14 position. Slots of type 0 are skipped, so those fields keep their values, and slots
	 * past 14 are ignored. Unlike the stream constructor, this applies no defaults and leaves
	 * geometry unchanged.
	 */
	public void loadFromNode(ScriptValue node) {
		ObjVector slots = node.getArray();
		int count = slots.size();
		for (int i = 0; i < count; i++) {
			ScriptValue slot = (ScriptValue)slots.get(i);
			if (slot.getType() == 0) {
				continue;
			}
			switch (i) {
				case 0:
					type = slot.toInt();
					break;
				case 1:
					translucent = slot.isTrueBoolean();
					break;
				case 2:
					visible = slot.isTrueBoolean();
					break;
				case 3:
					name = slot.getString();
					break;
				case 4:
					colorName = slot.getString();
					break;
				case 5:
					depthName = slot.getString();
					break;
				case 6:
					blurName = slot.getString();
					break;
				case 7:
					this.lightName = slot.getString();
					break;
				case 8:
					order = slot.toInt();
					break;
				case 9:
					sizeX = slot.toFloat();
					break;
				case 10:
					sizeY = slot.toFloat();
					break;
				case 11:
					spreadX = slot.toFloat();
					break;
				case 12:
					spreadY = slot.toFloat();
					break;
				case 13:
					posX = slot.toFloat();
					break;
				case 14:
					posY = slot.toFloat();
					break;
			}
		}
	}

	/**
	 * Copies every field except the four VertexSource target fields.
	 */
	public void copyFrom(RenderStage source) {
		type = source.type;
		geometry = source.geometry;
		translucent = source.translucent;
		visible = source.visible;
		name = source.name;
		colorName = source.colorName;
		depthName = source.depthName;
		blurName = source.blurName;
		lightName = source.lightName;
		spreadX = source.spreadX;
		spreadY = source.spreadY;
		posX = source.posX;
		posY = source.posY;
		sizeX = source.sizeX;
		sizeY = source.sizeY;
		order = source.order;
	}
}
