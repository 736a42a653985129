package drawable;

import adapter.AdaGL;

import common.Checksum;
import common.Color;
import common.Drawable;
import common.ScriptValue;

import core.ObjVector;

import engine.Font;
import engine.RenderQueue;
import engine.Settings;
import engine.SpriteSheet;

public final class TextLayout {
	private static final int GLYPH_BUFFER_SIZE = 512;

	/**
	 * Shared by every layout. Each script call rewrites only the slots it hands over, so the other
	 * slots keep values from earlier calls.
	 */
	private static ScriptValue sharedNode = new ScriptValue(new ObjVector());
	private static float[] glyphX = new float[GLYPH_BUFFER_SIZE], glyphWidths = new float[GLYPH_BUFFER_SIZE];
	private static Color savedColor = new Color();
	private static Color tintColor = new Color();

	static {
		// Argument slots handed to the action scripts
		for (int i = 0; i < 5; i++)
			sharedNode.getArray().append(new ScriptValue());
	}

	private final class Item {
		public int page;
		public int row;
		public int colorIndex;
		public int x;
		public int width;
		public Button2 clip;

		public void drawActions(int firstLine, int lastLine) {
			if (row >= firstLine && row < lastLine && primaryScript != null) {
				int state = clip.pollTouch(RenderQueue.getRenderer().canRun());
				int y = row * lineHeight - (lineHeight - wrapWidth) / 2;
				clip.drawAt(x - CLIP_MARGIN_H, y - CLIP_MARGIN_V, RenderQueue.isNested());
				if (state == 3) {
					childAt(sharedNode, 0).setNumber(page);
					childAt(sharedNode, 1).setValue(style);
					RenderQueue.renderTexture(primaryScript, sharedNode);
				} else if (state == 2) {
					Button2.clearActive();
				}
				if (secondaryScript == null)
					return;
				childAt(sharedNode, 0).setNumber(page);
				childAt(sharedNode, 1).setValue(style);
				childAt(sharedNode, 2).setNumber(x);
				childAt(sharedNode, 3).setNumber(y);
				childAt(sharedNode, 4).setNumber(width);
				RenderQueue.renderTexture(secondaryScript, sharedNode);
			}
		}

		public void drawHighlight(AdaGL gl, int firstLine, int lastLine) {
			if (row >= firstLine && row < lastLine) {
				if (secondaryScript != null)
					return;
				savedColor.readFromGl(gl);
				// Color indices below 10 are shifted by 2 before the settings lookup.
				int index = colorIndex < 10 ? colorIndex + 2 : colorIndex;
				Color color = Settings.getColor(index);
				// Keeps the current alpha for the underline and restores the saved color
				// afterwards.
				tintColor.set(color.red, color.green, color.blue, savedColor.alpha);
				tintColor.applyToGl(gl);
				float highlightY = row * lineHeight + wrapWidth + 1;
				Shapes.drawLine(gl, x, highlightY, 0, x + width, highlightY, 0);
				savedColor.applyToGl(gl);
			}
		}
	}

	private static final int CLIP_MARGIN_H = 12;
	private static final int CLIP_MARGIN_V = 4;

	private int fontId;
	/* Items grouped by effect index */
	private ObjVector[] itemsByLayer;
	/* Sprite sheet for inline images */
	private String fontName;
	/* Line data */
	private ObjVector lineData = new ObjVector();
	/* Strings */
	private ObjVector strings = new ObjVector();
	/* Line height, in pixels */
	private int lineHeight;
	/* Text size */
	private int wrapWidth;
	private int colorIndex;
	private int height;
	/* Primary script */
	private String primaryScript;
	/* Secondary script (per item) */
	private String secondaryScript;
	/* Style object */
	private ScriptValue style;

	public TextLayout(String text, ScriptValue boxHeight, int lineHeight, int fontId, int wrapWidth, int defaultColor) {
		this(text, null, boxHeight, lineHeight, fontId, wrapWidth, defaultColor, 0, 0);
	}

	public TextLayout(String text, String fontName, ScriptValue boxHeight, int lineHeight, int fontId, int wrapWidth, int defaultColor, int colorIndex, int width) {
		this.fontName = fontName;
		int[] rows;
		if (boxHeight.getType() == 5) {
			ObjVector scriptRows = boxHeight.getArray();
			rows = new int[scriptRows.size()];
			for (int row = 0; row < scriptRows.size(); row++)
				rows[row] = ((ScriptValue) scriptRows.get(row)).toInt();
		} else rows = new int[] {0, boxHeight.toInt()};
		this.lineHeight = lineHeight;
		this.fontId = fontId;
		this.wrapWidth = wrapWidth;
		this.colorIndex = colorIndex;
		height = rows[rows.length - 1];
		// A zero box width means no wrap limit. The right edge becomes 32767, which alignLine
		// skips, and the final width comes from the laid-out text below.
		if (height == 0) {
			rows[1] = 32767;
			this.lineHeight = wrapWidth;
		}
		int frameCount = 0;
		if (fontName != null) {
			SpriteSheet sheet = SpriteSheet.loadSheet(fontName);
			frameCount = sheet.getFrameCount();
		}
		// The odd remainder of width seeds xPosition, and both are summed into the high field.
		int unsignedWidth = width / 2 * 2;
		Drawable runData = new Drawable(text.length());
		Drawable charBuffer = new Drawable(runData.size());
		Drawable breakPoints = new Drawable();
		breakPoints.add(0);
		ObjVector verticalData = new ObjVector();
		int color = defaultColor;
		int currentColor = defaultColor;
		int xPosition = width - unsignedWidth;
		int currentXPosition = xPosition;
		int anchor = 0;
		int baseGlyph = 0;
		int currentBaseGlyph = 0;
		int isCurrentImage = 0;
		int tintIndex = 0;
		int currentTintIndex = 0;
		int maxBaseGlyph = 0;
		for (int index = 0; index < text.length(); ++index) {
			char c = text.charAt(index);
			int isImage = 0;
			boolean toAppend = true;
			if (c == '$') {
				// '$' must be followed by a command letter, and most commands by two more
				// characters. "$$" emits a literal '$'; unknown letters are dropped.
				c = text.charAt(++index);
				switch (c) {
				case 'c':
				case 'C':
					color = Checksum.parseNumber(text, index + 1, index + 3);
					if (color >= 0) {
						currentColor = color != defaultColor ? defaultColor : currentColor;
					} else color = currentColor;
					index += 2;
					toAppend = false;
					break;
				case 's':
				case 'S':
					xPosition = Checksum.parseNumber(text, index + 1, index + 3);
					index += 2;
					toAppend = false;
					break;
				case 'i':
				case 'I':
					c = (char) (Checksum.parseNumber(text, index + 1, index + 3) + 1);
					// charBuffer holds the frame number plus one. Out-of-range frames are dropped,
					// and so is every image when there is no sprite sheet (frameCount 0).
					toAppend = c > 0 && c <= frameCount;
					isImage = toAppend ? 1 : 0;
					index += 2;
					break;
				case 'a':
				case 'A':
					// Only the first anchor after a $n or $t counts.
					if (anchor == 0) anchor = Checksum.parseNumber(text, index + 1, index + 3);
					index += 2;
					toAppend = false;
					break;
				case 'e':
				case 'E':
					baseGlyph = Checksum.parseNumber(text, index + 1, index + 3) + 1;
					index += 2;
					// Repeating the effect already in force switches it off.
					if (baseGlyph == currentBaseGlyph) baseGlyph = 0;
					toAppend = false;
					break;
				case 't':
				case 'T':
					tintIndex = Checksum.parseNumber(text, index + 1, index + 3) + 1;
					index += 2;
					anchor = 0;
					toAppend = false;
					break;
				case 'n':
				case 'N':
					closeRun(runData, breakPoints);
					breakPoints.add(-1);
					anchor = 0;
					toAppend = false;
					break;
				case '$':
					break;
				default:
					toAppend = false;
				}
			}
			if (toAppend) {
				if (baseGlyph > maxBaseGlyph) maxBaseGlyph = baseGlyph;
				// Pack the run attributes into one int
				int spriteOffset = unsignedWidth + xPosition << 16 | isImage << 15 | tintIndex << 11 | anchor << 9 | baseGlyph << 6 | color;
				if (isCurrentImage != isImage || currentTintIndex != tintIndex || defaultColor != color || currentBaseGlyph != baseGlyph || currentXPosition != xPosition) {
					closeRun(runData, breakPoints);
					currentBaseGlyph = baseGlyph;
					currentTintIndex = tintIndex;
					defaultColor = color;
					currentXPosition = xPosition;
					// Every image gets a run of its own
					isCurrentImage = isImage > 0 ? -1 : 0;
				}
				runData.add(spriteOffset);
				charBuffer.add(c);
			}
		}
		closeRun(runData, breakPoints);
		int[] position = new int[2];
		int lastLine = 0;
		int layerIndex = 0;
		int layerStartLine = 0;
		int rowOffset1 = 0;
		int widest = 0;
		for (int index = 0; index < breakPoints.size() - 1; ++index) {
			// A pair ending in a newline marker is not a run; the marker's own turn moves layout
			// to the next line.
			if (breakPoints.get(index + 1) == -1) continue;
			if (breakPoints.get(index) < 0) {
				lastLine++;
				rowOffset1 = 0;
				continue;
			}
			int runStart = index + 0;
			while (breakPoints.get(runStart) < 0) runStart += 1;
			int from = breakPoints.get(runStart);
			runStart = index + 1;
			while (breakPoints.get(runStart) < 0) runStart += 1;
			int to = breakPoints.get(runStart);
			int leftX = breakPoints.get(index);
			int rowOffset2 = getTintIndex(runData.get(leftX));
			int minHeight;
			int maxHeight;
			// Tint index t selects the horizontal span rows[t-1]..rows[t], and 0 selects the whole
			// box; with rows {0, 100, 200}, $t01 lays out in 100..200.
			if (rowOffset2 > 0) {
				minHeight = rows[rowOffset2 - 1];
				maxHeight = rows[rowOffset2];
			} else {
				minHeight = rows[0];
				maxHeight = rows[rows.length - 1];
			}
			if (layerIndex != rowOffset2) {
				// When the tint index rises, layout restarts at the line where the previous column
				// began, so the columns sit side by side. When it falls, layout continues below
				// every line made so far.
				lastLine = layerIndex >= rowOffset2 ? lineData.size() : layerStartLine;
				layerIndex = rowOffset2;
				layerStartLine = lastLine;
				rowOffset1 = 0;
			}
			position[0] = lastLine;
			position[1] = rowOffset1;
			layoutRun(runData, charBuffer, verticalData, position, from, to, minHeight, maxHeight);
			rowOffset1 = position[1];
			lastLine = position[0];
			widest = Math.max(widest, rowOffset1);
		}
		// Without a wrap limit the width is that of the widest line.
		if (this.height == 0) this.height = widest;
		for (int rowIndex = 0; rowIndex < lineData.size(); ++rowIndex) {
			Drawable rowData = (Drawable) verticalData.get(rowIndex);
			if (rowData.size() == 0) continue;
			int column = 0;
			int startIndex = 2;
			// Consecutive runs with equal span bounds are aligned as one group, which ends where
			// the bounds change.
			while (startIndex < rowData.size() - 1) {
				if (rowData.get(startIndex + 1) == rowData.get(column + 1)) startIndex += 2;
				else {
					alignLine(rowData, rowIndex, column, startIndex);
					column = startIndex;
				}
			}
			if (column != startIndex) alignLine(rowData, rowIndex, column, startIndex);
		}
		if (maxBaseGlyph > 0) buildItemSlots(maxBaseGlyph);
	}

	private void buildItemSlots(int size) {
		itemsByLayer = new ObjVector[size];
		for (int id = 0; id < lineData.size(); ++id) {
			Drawable runs = (Drawable) lineData.get(id);
			for (int index = 0; index < runs.size(); index += 4) {
				if (runs.get(index + 2) >= 0) {
					int item = runs.get(index + 3);
					if (item > 0) {
						// Effects were stored plus one, so page is zero-based and below
						// maxBaseGlyph, the array size.
						int page = (item >> 16) - 1;
						int width = item & 65535;
						ObjVector items = itemsByLayer[page];
						if (items == null) {
							items = new ObjVector();
							itemsByLayer[page] = items;
						}
						Item spriteItem = new Item();
						spriteItem.page = page;
						spriteItem.row = id;
						spriteItem.colorIndex = runs.get(index + 1) & 65535;
						spriteItem.x = runs.get(index);
						spriteItem.width = width;
						spriteItem.clip = new Button2(width + CLIP_MARGIN_H * 2, lineHeight + CLIP_MARGIN_V * 2, 0);
						items.append(spriteItem);
					}
				}
			}
		}
	}

	public int getLineCount() {
		return lineData.size();
	}

	public void render(int firstLine, int lastLine, float xOffset, float yOffset) {
		if (!RenderQueue.isActive()) return;
		boolean nested = RenderQueue.isNested();
		int totalLines = lineData.size();
		// lastLine counts lines from firstLine; a negative count draws through the last line.
		int end = firstLine + lastLine;
		if (end > totalLines) end = totalLines;
		if (lastLine >= 0) totalLines = end;
		xOffset += SpriteSheet.getEdgeOffset(fontId, height);
		float shift = SpriteSheet.getEdgeOffsetY(fontId, lineHeight * (totalLines - firstLine));
		yOffset = nested ? yOffset + shift : yOffset - shift;
		boolean needMatrix = xOffset != 0 || yOffset != 0;
		// The matrix is pushed only for a translate or the Y flip, and popped under the same
		// condition below.
		if (needMatrix || !nested) {
			RenderQueue.pushMatrix();
			if (needMatrix) RenderQueue.translateView(xOffset, yOffset, 0);
			if (!nested) RenderQueue.scaleView(1, -1, 1);
		}
		RenderQueue.updateNesting(true);
		if (itemsByLayer != null) for (int id = 0; id < itemsByLayer.length; ++id) {
			ObjVector items = itemsByLayer[id];
			if (items == null) continue;
			for (int item = 0; item < items.size(); ++item) {
				Item layoutItem = (Item) items.get(item);
				layoutItem.drawActions(firstLine, totalLines);
			}
		}
		SpriteSheet sheet = fontName != null ? SpriteSheet.loadSheet(fontName) : null;
		RenderQueue.drawSpriteFrame(this, sheet, firstLine, totalLines);
		RenderQueue.updateNesting(false);
		if (needMatrix || !nested) RenderQueue.popMatrix();
	}

	public void renderRange(AdaGL gl, SpriteSheet sheet, int firstLine, int lastLine) {
		Font font = Font.getFont(0);
		float scale = (float) wrapWidth / font.getSize();
		if (itemsByLayer != null) for (int id = 0; id < itemsByLayer.length; ++id) {
			ObjVector items = itemsByLayer[id];
			if (items == null) continue;
			for (int item = 0; item < items.size(); ++item) {
				Item layoutItem = (Item) items.get(item);
				layoutItem.drawHighlight(gl, firstLine, lastLine);
			}
		}
		if (fontName != null) {
			gl.pushMatrix();
			for (int row = firstLine; row < lastLine; ++row) {
				drawSprites(gl, sheet, row);
				gl.translate(0, lineHeight, 0);
			}
			gl.popMatrix();
		}
		gl.pushMatrix();
		for (int column = firstLine; column < lastLine; ++column) {
			drawLine(gl, column, scale);
			gl.translate(0, lineHeight, 0);
		}
		gl.popMatrix();
	}

	public void setActions(ScriptValue style, String primaryScript, String secondaryScript) {
		this.style = new ScriptValue(style);
		this.primaryScript = primaryScript;
		this.secondaryScript = secondaryScript;
	}

	public int getHeight() {
		return height;
	}

	public int getTotalHeight() {
		return getLineCount() * lineHeight;
	}

	private int getAnchor(int command) {
		return command >> 9 & 3;
	}

	private int getAlignment(int command) {
		return command >> 16 & 3;
	}

	private int isImage(int run) {
		return run >> 15 & 1;
	}

	private int getTintIndex(int run) {
		return run >> 11 & 15;
	}

	private int getEffect(int command) {
		return command >> 6 & 7;
	}

	private int getGlyphIndex(int command) {
		return command & 63;
	}

	private ScriptValue childAt(ScriptValue node, int index) {
		return (ScriptValue) node.getArray().get(index);
	}

	private void alignLine(Drawable rowData, int rowIndex, int startIndex, int endIndex) {
		int rightAndLeft = rowData.get(startIndex + 1);
		int command = rowData.get(startIndex);
		// Anchor 0 leaves runs in place, 1 centers them and 2 right-aligns them; with span 0..200
		// and a group 120 wide, centering adds 40 to every x.
		if (command == 0) return;
		int right = rightAndLeft & 65535, left = rightAndLeft >> 16;
		if (right == 32767) return;
		Drawable line = (Drawable) lineData.get(rowIndex);
		// rowData has 2 ints per run and a line has 4, hence /2*4. The index points at the last
		// run of the group.
		int index = endIndex / 2 * 4 - 4, baseIndex = startIndex / 2 * 4;
		int firstX = line.get(baseIndex), lastX = line.get(index), last = line.get(index + 2);
		int lastWidth = last >= 0 ? Math.round(Font.getFont(0)
				.measure((String) strings.get(last), 0, wrapWidth, false)) : line.get(index + 3);
		int width = lastX - firstX + lastWidth;
		int offset = 0;
		switch (command) {
		case 1:
			offset = (right - left - width) / 2;
			break;
		case 2:
			offset = right - left - width;
		}
		for (int elementIndex = baseIndex; elementIndex <= index; elementIndex += 4)
			line.set(elementIndex, line.get(elementIndex) + offset);
	}

	/**
	 * Appends the end offset of the current run to breakPoints; does nothing while no character
	 * has been added.
	 */
	private void closeRun(Drawable runData, Drawable breakPoints) {
		if (runData.size() == 0) return;
		boolean isNotClosed = breakPoints.size() > 1 && breakPoints.get(breakPoints.size()
				- 2) != runData.size(), isBreakPoint = breakPoints.get(breakPoints.size() - 1) == -1;
		// A -1 newline marker is followed by a copy of the boundary before it, so the next run
		// keeps its start offset: "ab$ncd" gives [0, 2, -1, 2, 4].
		if (isNotClosed && isBreakPoint) breakPoints.add(breakPoints.get(breakPoints.size() - 2));
		breakPoints.add(runData.size());
	}

	private void drawLine(AdaGL gl, int row, float scale) {
		Font font = Font.getFont(0);
		Drawable line = (Drawable) lineData.get(row);
		for (int index = 0; index < line.size(); index += 4) {
			int spriteIndex = line.get(index + 2);
			if (spriteIndex < 0) continue;
			String s = (String) strings.get(spriteIndex);
			int color = line.get(index + 1);
			gl.pushMatrix();
			gl.translate(line.get(index), 0, 0);
			gl.scale(scale, scale, 1);
			font.drawString(gl, s, 0, color & 65535, colorIndex, false, color >> 16 & 65535, 0, false);
			gl.popMatrix();
		}
	}

	private void drawSprites(AdaGL gl, SpriteSheet sheet, int row) {
		Drawable line = (Drawable) lineData.get(row);
		for (int index = 0; index < line.size(); index += 4) {
			int spriteIndex = line.get(index + 2);
			if (spriteIndex >= 0) continue;
			gl.pushMatrix();
			gl.translate(line.get(index), line.get(index + 1), 0);
			sheet.drawFrame(gl, -spriteIndex - 1);
			gl.popMatrix();
		}
	}

	private int lastSpaceIndex(StringBuffer buffer) {
		// Stops at index 1, so a leading space is never a break point. Any char of 384 or more
		// disables word wrap, and the break falls at the overflowing glyph instead.
		for (int index = buffer.length() - 1; index > 0; --index) {
			char c = buffer.charAt(index);
			if (c >= 384) return -1;
			if (c == ' ') return index;
		}
		return -1;
	}

	/**
	 * Places runs from..to on line position[0], starting at pen x position[1], and wraps by
	 * recursion onto later lines. On return, position holds the line and pen x after the text.
	 */
	private void layoutRun(Drawable runData, Drawable charBuffer, ObjVector verticalData, int[] position, int from, int to, int firstLine, int lastLine) {
		while (position[0] >= lineData.size()) {
			lineData.append(new Drawable());
			verticalData.append(new Drawable());
		}
		Drawable line = (Drawable) lineData.get(position[0]);
		Drawable rowData = (Drawable) verticalData.get(position[0]);
		if (to - from == 1 && isImage(runData.get(from)) > 0) {
			SpriteSheet sheet = SpriteSheet.loadSheet(fontName);
			int index = charBuffer.get(from) - 1;
			int width = (int) sheet.getFrameX(index), height = (int) sheet.getFrameY(index);
			// An overflowing image moves to the next line, unless it already starts a line.
			if (firstLine + position[1] + width > lastLine && position[1] > 0) {
				position[0]++;
				position[1] = 0;
				layoutRun(runData, charBuffer, verticalData, position, from, to, firstLine, lastLine);
				return;
			}
			rowData.add(getAnchor(runData.get(from)));
			rowData.add(firstLine << 16 | lastLine);
			line.add(firstLine + position[1]);
			position[1] += width;
			line.add((wrapWidth - height) / 2);
			// A negative entry marks an image; the stored value is never 0, and drawSprites
			// recovers the frame with -value - 1.
			line.add(-charBuffer.get(from));
			line.add(width);
			return;
		}
		int word = getAlignment(runData.get(from)) << 16 | getGlyphIndex(runData.get(from));
		Font font = Font.getFont(0);
		float scale = (float) wrapWidth / font.getSize(), penX = position[1], penY = 0;
		StringBuffer stringBuffer = new StringBuffer();
		int currentIndex = from;
		int glyphCount = 0;
		// The shared glyph buffers grow to the longest run laid out so far.
		if (to - from > glyphX.length) {
			glyphX = new float[to - from];
			glyphWidths = new float[to - from];
		}
		for (; currentIndex < to; ++currentIndex) {
			int ch = charBuffer.get(currentIndex);
			// Only a space that starts a run is dropped, so wrapped lines do not begin with one.
			if (ch != ' ' || currentIndex != from) {
				float advance = font.charAdvance(ch) * scale;
				// A glyph wider than the whole span still takes a line of its own.
				if (firstLine + penX + advance > lastLine && penX > 0) {
					// Wrap at the last space, if there is one
					int spaceIndex = lastSpaceIndex(stringBuffer);
					if (spaceIndex > 0) {
						stringBuffer.delete(spaceIndex, stringBuffer.length());
						// glyphX and glyphWidths hold the pen x and the run-relative width at each
						// buffered glyph, so both can be rewound to the break space.
						penX = glyphX[spaceIndex];
						penY = glyphWidths[spaceIndex];
						currentIndex = spaceIndex + from + 1;
					}
					break;
				}
				// The buffers are static and shared by all layouts.
				glyphX[glyphCount] = penX;
				glyphWidths[glyphCount] = penY;
				++glyphCount;
				stringBuffer.append((char) ch);
				penX += advance;
				penY += advance;
			}
		}
		rowData.add(getAnchor(runData.get(from)));
		rowData.add(firstLine << 16 | lastLine);
		line.add(firstLine + position[1]);
		line.add(word);
		line.add(strings.size());
		int effect = getEffect(runData.get(from));
		// Packs effect << 16 with the pixel width of this piece, e.g. effect 2 and width 40 give
		// 131112; buildItemSlots reads it back.
		if (effect > 0) line.add(effect << 16 | (int) penY);
		else line.add(0);
		strings.append(stringBuffer.toString());
		if (currentIndex < to) {
			position[0]++;
			position[1] = 0;
			layoutRun(runData, charBuffer, verticalData, position, currentIndex, to, firstLine, lastLine);
			return;
		}
		position[1] = (int) penX;
	}
}
