/*
 * Lays out a marked-up string into lines and draws them. The constructor scans the text once,
 * turning $-codes into packed per-character attributes and cutting the characters into runs
 * wherever an attribute changes. layoutRun wraps each run inside its column, appending four-int
 * entries to a per-line list and text pieces to strings, and alignLine then shifts anchored
 * groups. Runs carrying an effect become Item objects with a touch button. render sets up the view
 * and runs the items' scripts, while renderRange draws underlines, sprites and text row by row;
 * setActions must be called before render for any item script to run.
 */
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
	/**
	 * Initial length of the shared glyph buffers; layoutRun replaces them with larger arrays when
	 * a run is longer.
	 */
	private static final int GLYPH_BUFFER_SIZE = 512;

	/**
	 * Five argument slots reused by every layout for every script call; drawActions overwrites
	 * slots 0 and 1 for the primary script and all five for the secondary one, so slots 2 to 4
	 * keep earlier values during a primary call.
	 */
	private static ScriptValue sharedNode = new ScriptValue(new ObjVector());
	/**
	 * glyphX[k] holds the pen position before the k-th buffered glyph and glyphWidths[k] the run
	 * width before it, so a wrap at a space can roll both back to where that space began.
	 */
	private static float[] glyphX = new float[GLYPH_BUFFER_SIZE], glyphWidths = new float[GLYPH_BUFFER_SIZE];
	/**
	 * Keeps the GL color across an underline draw so it can be restored afterwards.
	 */
	private static Color savedColor = new Color();
	/**
	 * Underline color, carrying the saved alpha.
	 */
	private static Color tintColor = new Color();

	static {
		// Argument slots handed to the action scripts
		for (int i = 0; i < 5; i++)
			sharedNode.getArray().append(new ScriptValue());
	}

	/**
	 * One stretch of text carrying an effect, built by buildItemSlots from a line entry; row, x
	 * and width place it, and colorIndex is that entry's color field.
	 */
	private final class Item {
		public int effect;
		public int row;
		public int colorIndex;
		public int x;
		public int width;
		public Button2 button;

		/**
		 * Lines outside [firstLine, lastLine) are skipped, and so is every item until setActions
		 * supplies a primary script.
		 */
		public void drawActions(int firstLine, int lastLine) {
			if (row >= firstLine && row < lastLine && primaryScript != null) {
				int state = button.pollTouch(RenderQueue.getRenderer().canRun());
				// Centres the text vertically in its line: with lineHeight 20 and textSize 14, row
				// 2 gives 40 - 3 = 37.
				int y = row * lineHeight - (lineHeight - textSize) / 2;
				// The button is larger than the text by the margins on each side, so it is offset
				// by them to surround the text.
				button.drawAt(x - CLIP_MARGIN_H, y - CLIP_MARGIN_V, RenderQueue.isNested());
				// State 3 runs the primary script with the effect number and style; state 2 only
				// clears the active button.
				if (state == 3) {
					childAt(sharedNode, 0).setNumber(effect);
					childAt(sharedNode, 1).setValue(style);
					RenderQueue.renderTexture(primaryScript, sharedNode);
				} else if (state == 2) {
					Button2.clearActive();
				}
				// A secondary script runs on every draw of the item, receiving its x, y and width
				// in slots 2 to 4.
				if (secondaryScript == null)
					return;
				childAt(sharedNode, 0).setNumber(effect);
				childAt(sharedNode, 1).setValue(style);
				childAt(sharedNode, 2).setNumber(x);
				childAt(sharedNode, 3).setNumber(y);
				childAt(sharedNode, 4).setNumber(width);
				RenderQueue.renderTexture(secondaryScript, sharedNode);
			}
		}

		public void drawHighlight(AdaGL gl, int firstLine, int lastLine) {
			if (row >= firstLine && row < lastLine) {
				// Items with a secondary script get no underline.
				if (secondaryScript != null)
					return;
				savedColor.readFromGl(gl);
				// Color codes below 10 read the Settings entry two further on; for example, 3
				// reads 5, while 12 reads 12.
				int index = colorIndex < 10 ? colorIndex + 2 : colorIndex;
				Color color = Settings.getColor(index);
				tintColor.set(color.red, color.green, color.blue, savedColor.alpha);
				tintColor.applyToGl(gl);
				float highlightY = row * lineHeight + textSize + 1;
				Shapes.drawLine(gl, x, highlightY, 0, x + width, highlightY, 0);
				savedColor.applyToGl(gl);
			}
		}
	}

	/**
	 * Extra pixels on each side of an item's button, horizontally and vertically.
	 */
	private static final int CLIP_MARGIN_H = 12;
	private static final int CLIP_MARGIN_V = 4;

	/**
	 * Passed to the SpriteSheet edge-offset helpers in render to shift the whole block.
	 */
	private int alignment;
	/* Items grouped by effect index */
	private ObjVector[] itemsByEffect;
	/* Sprite sheet for inline images */
	private String sheetName;
	/* Line data */
	private ObjVector lineData = new ObjVector();
	/* Strings */
	private ObjVector strings = new ObjVector();
	/* Line height, in pixels */
	private int lineHeight;
	/* Text size */
	private int textSize;
	/**
	 * Color index handed to Font.drawString for every piece, separate from the per-run color
	 * stored in each entry.
	 */
	private int colorIndex;
	/**
	 * Layout width in pixels: the last column edge, or the widest line when that edge is 0.
	 */
	private int width;
	/* Primary script */
	private String primaryScript;
	/* Secondary script (per item) */
	private String secondaryScript;
	/* Style object */
	private ScriptValue style;

	/**
	 * Single-column form with no sprite sheet, a zero color index and a zero style seed.
	 */
	public TextLayout(String text, ScriptValue columns, int lineHeight, int alignment, int textSize, int defaultColor) {
		this(text, null, columns, lineHeight, alignment, textSize, defaultColor, 0, 0);
	}

	/**
	 * Codes are $ followed by a letter in either case, and for most letters two characters read by
	 * Checksum.parseNumber: c color, s style, i image frame, a anchor, e effect, t column, n line
	 * break. $$ writes a literal $, and any other letter is dropped.
	 */
	public TextLayout(String text, String sheetName, ScriptValue columns, int lineHeight, int alignment, int textSize, int defaultColor, int colorIndex, int styleSeed) {
		this.sheetName = sheetName;
		int[] edges;
		// Type 5 is read as an array of column edges; anything else becomes the single column
		// 0..n.
		if (columns.getType() == 5) {
			ObjVector scriptEdges = columns.getArray();
			edges = new int[scriptEdges.size()];
			for (int edge = 0; edge < scriptEdges.size(); edge++)
				edges[edge] = ((ScriptValue) scriptEdges.get(edge)).toInt();
		} else edges = new int[] {0, columns.toInt()};
		this.lineHeight = lineHeight;
		this.alignment = alignment;
		this.textSize = textSize;
		this.colorIndex = colorIndex;
		width = edges[edges.length - 1];
		// A zero width disables wrapping: edges[1] becomes 32767, which alignLine also treats as
		// no alignment, and lines are packed at textSize.
		if (width == 0) {
			edges[1] = 32767;
			this.lineHeight = textSize;
		}
		int frameCount = 0;
		if (sheetName != null) {
			// The frame count bounds which $i codes produce an image; with no sheet it stays 0, so
			// every $i is dropped.
			SpriteSheet sheet = SpriteSheet.loadSheet(sheetName);
			frameCount = sheet.getFrameCount();
		}
		// The odd remainder of styleSeed seeds runStyle, and both are summed into the high field.
		int evenSeed = styleSeed / 2 * 2;
		// runData holds one packed attribute word per kept character and charBuffer the character,
		// or the frame plus one for an image; breakPoints lists run boundaries as indexes into
		// them, with -1 marking a $n break.
		Drawable runData = new Drawable(text.length());
		Drawable charBuffer = new Drawable(runData.size());
		Drawable breakPoints = new Drawable();
		breakPoints.add(0);
		ObjVector spanData = new ObjVector();
		int color = defaultColor;
		int currentColor = defaultColor;
		int runStyle = styleSeed - evenSeed;
		int currentStyle = runStyle;
		int anchor = 0;
		int effect = 0;
		int currentEffect = 0;
		int isCurrentImage = 0;
		int spanIndex = 0;
		int currentSpanIndex = 0;
		int maxEffect = 0;
		for (int index = 0; index < text.length(); ++index) {
			char c = text.charAt(index);
			int isImage = 0;
			boolean toAppend = true;
			if (c == '$') {
				c = text.charAt(++index);
				switch (c) {
				case 'c':
				case 'C':
					color = Checksum.parseNumber(text, index + 1, index + 3);
					if (color >= 0) {
						// A change stores the open run's color in currentColor; a negative parse
						// result falls back to it, so an unreadable $c restores the color in use
						// before the last change.
						currentColor = color != defaultColor ? defaultColor : currentColor;
					} else color = currentColor;
					index += 2;
					toAppend = false;
					break;
				case 's':
				case 'S':
					runStyle = Checksum.parseNumber(text, index + 1, index + 3);
					index += 2;
					toAppend = false;
					break;
				case 'i':
				case 'I':
					// Frames are stored plus one; codes outside 1..frameCount keep no character at
					// all.
					c = (char) (Checksum.parseNumber(text, index + 1, index + 3) + 1);
					toAppend = c > 0 && c <= frameCount;
					isImage = toAppend ? 1 : 0;
					index += 2;
					break;
				case 'a':
				case 'A':
					// Only the first $a since the last $t or $n counts.
					if (anchor == 0) anchor = Checksum.parseNumber(text, index + 1, index + 3);
					index += 2;
					toAppend = false;
					break;
				case 'e':
				case 'E':
					effect = Checksum.parseNumber(text, index + 1, index + 3) + 1;
					index += 2;
					// Repeating the effect code of the run in progress switches the effect off.
					if (effect == currentEffect) effect = 0;
					toAppend = false;
					break;
				case 't':
				case 'T':
					spanIndex = Checksum.parseNumber(text, index + 1, index + 3) + 1;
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
				if (effect > maxEffect) maxEffect = effect;
				// Pack the run attributes into one int
				int attributes = evenSeed + runStyle << 16 | isImage << 15 | spanIndex << 11 | anchor << 9 | effect << 6 | color;
				// Any change of image flag, column, color, effect or style ends the open run, so
				// the characters of a run share one attribute set; from here on defaultColor
				// tracks the open run's color.
				if (isCurrentImage != isImage || currentSpanIndex != spanIndex || defaultColor != color || currentEffect != effect || currentStyle != runStyle) {
					closeRun(runData, breakPoints);
					currentEffect = effect;
					currentSpanIndex = spanIndex;
					defaultColor = color;
					currentStyle = runStyle;
					// Every image gets a run of its own
					isCurrentImage = isImage > 0 ? -1 : 0;
				}
				runData.add(attributes);
				charBuffer.add(c);
			}
		}
		closeRun(runData, breakPoints);
		// Carries the line and pen x into layoutRun and back out.
		int[] position = new int[2];
		int line = 0;
		int lastSpan = 0;
		int spanStartLine = 0;
		int penX = 0;
		int widest = 0;
		// Walks consecutive boundary pairs: for "ab$ncd" breakPoints is [0,2,-1,2,4], so it lays
		// out 0..2, skips the pair ending at -1, moves down a line on the -1, then lays out 2..4.
		for (int index = 0; index < breakPoints.size() - 1; ++index) {
			if (breakPoints.get(index + 1) == -1) continue;
			if (breakPoints.get(index) < 0) {
				line++;
				penX = 0;
				continue;
			}
			int runStart = index;
			while (breakPoints.get(runStart) < 0) runStart += 1;
			int from = breakPoints.get(runStart);
			runStart = index + 1;
			while (breakPoints.get(runStart) < 0) runStart += 1;
			int to = breakPoints.get(runStart);
			int first = breakPoints.get(index);
			int runSpan = getSpanIndex(runData.get(first));
			int spanLeft;
			int spanRight;
			// Span index t selects the horizontal span edges[t-1]..edges[t], and 0 selects the whole
			// box; with edges {0, 100, 200}, $t01 lays out in 100..200.
			if (runSpan > 0) {
				spanLeft = edges[runSpan - 1];
				spanRight = edges[runSpan];
			} else {
				spanLeft = edges[0];
				spanRight = edges[edges.length - 1];
			}
			if (lastSpan != runSpan) {
				// When the span index rises, layout restarts at the line where the previous column
				// began, so the columns sit side by side. When it falls, layout continues below
				// every line made so far.
				line = lastSpan >= runSpan ? lineData.size() : spanStartLine;
				lastSpan = runSpan;
				spanStartLine = line;
				penX = 0;
			}
			position[0] = line;
			position[1] = penX;
			layoutRun(runData, charBuffer, spanData, position, from, to, spanLeft, spanRight);
			penX = position[1];
			line = position[0];
			// widest is measured from the column's left edge, not from 0.
			widest = Math.max(widest, penX);
		}
		// Without a wrap limit the width is that of the widest line.
		if (this.width == 0) this.width = widest;
		// rowData holds two ints per entry (anchor, then left<<16|right), in step with the
		// four-int entries of lineData; runs of consecutive entries sharing the same column edges
		// are aligned as one group.
		for (int rowIndex = 0; rowIndex < lineData.size(); ++rowIndex) {
			Drawable rowData = (Drawable) spanData.get(rowIndex);
			if (rowData.size() == 0) continue;
			int column = 0;
			int startIndex = 2;
			while (startIndex < rowData.size() - 1) {
				// When the column changes, the group so far is aligned and a new group starts at
				// startIndex, which the next pass then steps past.
				if (rowData.get(startIndex + 1) == rowData.get(column + 1)) startIndex += 2;
				else {
					alignLine(rowData, rowIndex, column, startIndex);
					column = startIndex;
				}
			}
			if (column != startIndex) alignLine(rowData, rowIndex, column, startIndex);
		}
		// Items are built only when some run used $e.
		if (maxEffect > 0) buildItemSlots(maxEffect);
	}

	/**
	 * Only text entries with a nonzero fourth int, meaning runs with an effect, become items;
	 * image entries have a negative third int and are passed over.
	 */
	private void buildItemSlots(int size) {
		itemsByEffect = new ObjVector[size];
		for (int id = 0; id < lineData.size(); ++id) {
			Drawable runs = (Drawable) lineData.get(id);
			for (int index = 0; index < runs.size(); index += 4) {
				if (runs.get(index + 2) >= 0) {
					int packed = runs.get(index + 3);
					if (packed > 0) {
						// Effects were stored plus one, so effect is zero-based and below
						// maxEffect, the array size.
						int effect = (packed >> 16) - 1;
						// The low 16 bits of the entry hold the run width in pixels.
						int width = packed & 65535;
						ObjVector items = itemsByEffect[effect];
						if (items == null) {
							items = new ObjVector();
							itemsByEffect[effect] = items;
						}
						Item item = new Item();
						item.effect = effect;
						item.row = id;
						item.colorIndex = runs.get(index + 1) & 65535;
						item.x = runs.get(index);
						item.width = width;
						item.button = new Button2(width + CLIP_MARGIN_H * 2, lineHeight + CLIP_MARGIN_V * 2, 0);
						items.append(item);
					}
				}
			}
		}
	}

	public int getLineCount() {
		return lineData.size();
	}

	public void render(int firstLine, int lineCount, float xOffset, float yOffset) {
		if (!RenderQueue.isActive()) return;
		boolean nested = RenderQueue.isNested();
		int totalLines = lineData.size();
		// lineCount counts lines from firstLine; a negative count draws through the last line.
		int end = firstLine + lineCount;
		if (end > totalLines) end = totalLines;
		if (lineCount >= 0) totalLines = end;
		// Alignment shifts x by the layout width and y by the height of the drawn lines, upward or
		// downward depending on whether the view is nested.
		xOffset += SpriteSheet.getEdgeOffset(alignment, width);
		float shift = SpriteSheet.getEdgeOffsetY(alignment, lineHeight * (totalLines - firstLine));
		yOffset = nested ? yOffset + shift : yOffset - shift;
		boolean needMatrix = xOffset != 0 || yOffset != 0;
		// A matrix is pushed only when a translation or the Y flip for an unnested view is needed,
		// and it is popped under the same condition.
		if (needMatrix || !nested) {
			RenderQueue.pushMatrix();
			if (needMatrix) RenderQueue.translateView(xOffset, yOffset, 0);
			if (!nested) RenderQueue.scaleView(1, -1, 1);
		}
		RenderQueue.updateNesting(true);
		if (itemsByEffect != null) for (int id = 0; id < itemsByEffect.length; ++id) {
			ObjVector items = itemsByEffect[id];
			if (items == null) continue;
			for (int item = 0; item < items.size(); ++item) {
				Item layoutItem = (Item) items.get(item);
				layoutItem.drawActions(firstLine, totalLines);
			}
		}
		SpriteSheet sheet = sheetName != null ? SpriteSheet.loadSheet(sheetName) : null;
		RenderQueue.drawSpriteFrame(this, sheet, firstLine, totalLines);
		RenderQueue.updateNesting(false);
		if (needMatrix || !nested) RenderQueue.popMatrix();
	}

	/**
	 * Draws rows [firstLine, lastLine): underlines first, then sprites, then text, with each row
	 * pass starting at the origin and moving down lineHeight per row.
	 */
	public void renderRange(AdaGL gl, SpriteSheet sheet, int firstLine, int lastLine) {
		Font font = Font.getFont(0);
		// Glyphs are scaled from the font's own size to textSize; for example, textSize 14 with a
		// 28-pixel font gives 0.5.
		float scale = (float) textSize / font.getSize();
		if (itemsByEffect != null) for (int id = 0; id < itemsByEffect.length; ++id) {
			ObjVector items = itemsByEffect[id];
			if (items == null) continue;
			for (int item = 0; item < items.size(); ++item) {
				Item layoutItem = (Item) items.get(item);
				layoutItem.drawHighlight(gl, firstLine, lastLine);
			}
		}
		if (sheetName != null) {
			gl.pushMatrix();
			for (int row = firstLine; row < lastLine; ++row) {
				drawSprites(gl, sheet, row);
				gl.translate(0, lineHeight, 0);
			}
			gl.popMatrix();
		}
		gl.pushMatrix();
		for (int row = firstLine; row < lastLine; ++row) {
			drawLine(gl, row, scale);
			gl.translate(0, lineHeight, 0);
		}
		gl.popMatrix();
	}

	public void setActions(ScriptValue style, String primaryScript, String secondaryScript) {
		// The wrapped copy is passed as argument 1 to every script call.
		this.style = new ScriptValue(style);
		this.primaryScript = primaryScript;
		this.secondaryScript = secondaryScript;
	}

	public int getWidth() {
		return width;
	}

	public int getTotalHeight() {
		return getLineCount() * lineHeight;
	}

	private int getAnchor(int command) {
		return command >> 9 & 3;
	}

	/**
	 * Keeps only the low two bits of the summed style field.
	 */
	private int getStyle(int command) {
		return command >> 16 & 3;
	}

	private int isImage(int run) {
		return run >> 15 & 1;
	}

	private int getSpanIndex(int run) {
		return run >> 11 & 15;
	}

	private int getEffect(int command) {
		return command >> 6 & 7;
	}

	private int getColor(int command) {
		return command & 63;
	}

	private ScriptValue childAt(ScriptValue node, int index) {
		return (ScriptValue) node.getArray().get(index);
	}

	/**
	 * Shifts a group of entries, given as rowData indexes with two per entry, so that it sits
	 * centred (anchor 1) or against the right edge (anchor 2) of its column; anchor 0 or 3 leaves
	 * it in place.
	 */
	private void alignLine(Drawable rowData, int rowIndex, int startIndex, int endIndex) {
		int span = rowData.get(startIndex + 1);
		int anchor = rowData.get(startIndex);
		if (anchor == 0) return;
		int right = span & 65535, left = span >> 16;
		if (right == 32767) return;
		Drawable line = (Drawable) lineData.get(rowIndex);
		// rowData index 2k maps to lineData index 4k; index addresses the group's last entry and
		// baseIndex its first.
		int index = endIndex / 2 * 4 - 4, baseIndex = startIndex / 2 * 4;
		int firstX = line.get(baseIndex), lastX = line.get(index), lastString = line.get(index + 2);
		// The last entry's width is measured for text, or read from its fourth int for an image.
		int lastWidth = lastString >= 0 ? Math.round(Font.getFont(0)
				.measure((String) strings.get(lastString), 0, textSize, false)) : line.get(index + 3);
		int width = lastX - firstX + lastWidth;
		int offset = 0;
		switch (anchor) {
		case 1:
			// With column 100..200 and a group 80 wide, centring shifts by 10 and right anchoring
			// by 20.
			offset = (right - left - width) / 2;
			break;
		case 2:
			offset = right - left - width;
		}
		for (int elementIndex = baseIndex; elementIndex <= index; elementIndex += 4)
			line.set(elementIndex, line.get(elementIndex) + offset);
	}

	/**
	 * Appends the current size of runData as the end of the open run; when runData is empty
	 * nothing is added.
	 */
	private void closeRun(Drawable runData, Drawable breakPoints) {
		if (runData.size() == 0) return;
		// After a -1 marker the previous boundary is copied in so the next run has a start after
		// the break; the copy is skipped when that boundary already equals runData's size.
		boolean isNotClosed = breakPoints.size() > 1 && breakPoints.get(breakPoints.size()
				- 2) != runData.size(), isBreakPoint = breakPoints.get(breakPoints.size() - 1) == -1;
		if (isNotClosed && isBreakPoint) breakPoints.add(breakPoints.get(breakPoints.size() - 2));
		breakPoints.add(runData.size());
	}

	private void drawLine(AdaGL gl, int row, float scale) {
		Font font = Font.getFont(0);
		Drawable line = (Drawable) lineData.get(row);
		for (int index = 0; index < line.size(); index += 4) {
			int stringIndex = line.get(index + 2);
			if (stringIndex < 0) continue;
			String s = (String) strings.get(stringIndex);
			int styleAndColor = line.get(index + 1);
			gl.pushMatrix();
			gl.translate(line.get(index), 0, 0);
			gl.scale(scale, scale, 1);
			// The low 16 bits of the second int give the color, the high 16 the style.
			font.drawString(gl, s, 0, styleAndColor & 65535, colorIndex, false, styleAndColor >> 16 & 65535, 0, false);
			gl.popMatrix();
		}
	}

	/**
	 * The third int of an image entry is minus the frame plus one, so -4 draws frame 3; the second
	 * int centres the image on the text height.
	 */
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

	/**
	 * Returns the last space's index, or -1 if none is found or a character of code 384 or above
	 * comes first; index 0 is never returned.
	 */
	private int lastSpaceIndex(StringBuffer buffer) {
		for (int index = buffer.length() - 1; index > 0; --index) {
			char c = buffer.charAt(index);
			if (c >= 384) return -1;
			if (c == ' ') return index;
		}
		return -1;
	}

	/**
	 * Places characters from..to on line position[0] from pen x position[1] inside the column
	 * left..right, then returns the final line and pen x through position. Each placed piece adds
	 * four ints to the line (x, style and color or y, string index or negative frame, effect and
	 * width or width) and two to rowData.
	 */
	private void layoutRun(Drawable runData, Drawable charBuffer, ObjVector spanData, int[] position, int from, int to, int left, int right) {
		// Rows are created on demand, with spanData growing in step with lineData.
		while (position[0] >= lineData.size()) {
			lineData.append(new Drawable());
			spanData.append(new Drawable());
		}
		Drawable line = (Drawable) lineData.get(position[0]);
		Drawable rowData = (Drawable) spanData.get(position[0]);
		if (to - from == 1 && isImage(runData.get(from)) > 0) {
			SpriteSheet sheet = SpriteSheet.loadSheet(sheetName);
			int index = charBuffer.get(from) - 1;
			int width = (int) sheet.getFrameRectWidth(index), height = (int) sheet.getFrameRectHeight(index);
			// An image that does not fit moves to the next line unless it already starts one; the
			// retry then places it at pen x 0.
			if (left + position[1] + width > right && position[1] > 0) {
				position[0]++;
				position[1] = 0;
				layoutRun(runData, charBuffer, spanData, position, from, to, left, right);
				return;
			}
			rowData.add(getAnchor(runData.get(from)));
			rowData.add(left << 16 | right);
			line.add(left + position[1]);
			position[1] += width;
			line.add((textSize - height) / 2);
			line.add(-charBuffer.get(from));
			line.add(width);
			return;
		}
		int styleAndColor = getStyle(runData.get(from)) << 16 | getColor(runData.get(from));
		Font font = Font.getFont(0);
		float scale = (float) textSize / font.getSize(), penX = position[1], runWidth = 0;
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
			// A space at the start of a run is not placed, which also drops the space a wrap
			// breaks at, since the restart index lands on that space or just after it.
			if (ch != ' ' || currentIndex != from) {
				float advance = font.charAdvance(ch) * scale;
				// A glyph wider than the whole span still takes a line of its own.
				if (left + penX + advance > right && penX > 0) {
					// Wrap at the last space, if there is one
					int spaceIndex = lastSpaceIndex(stringBuffer);
					if (spaceIndex > 0) {
						stringBuffer.delete(spaceIndex, stringBuffer.length());
						// Rolls back to before the space: "ab c" overflowing at d keeps "ab", with
						// the width of two glyphs, and resumes at c.
						penX = glyphX[spaceIndex];
						runWidth = glyphWidths[spaceIndex];
						currentIndex = spaceIndex + from + 1;
					}
					// With no usable space the piece ends at the overflowing glyph, which starts
					// the next line.
					break;
				}
				// The buffers are static and shared by all layouts.
				glyphX[glyphCount] = penX;
				glyphWidths[glyphCount] = runWidth;
				++glyphCount;
				stringBuffer.append((char) ch);
				penX += advance;
				runWidth += advance;
			}
		}
		rowData.add(getAnchor(runData.get(from)));
		rowData.add(left << 16 | right);
		line.add(left + position[1]);
		line.add(styleAndColor);
		line.add(strings.size());
		int effect = getEffect(runData.get(from));
		// Stores the effect above bit 16 and the run width below it, for buildItemSlots to unpack.
		if (effect > 0) line.add(effect << 16 | (int) runWidth);
		else line.add(0);
		strings.append(stringBuffer.toString());
		// Any remaining characters continue on a fresh line at pen x 0.
		if (currentIndex < to) {
			position[0]++;
			position[1] = 0;
			layoutRun(runData, charBuffer, spanData, position, currentIndex, to, left, right);
			return;
		}
		// Pen x is stored as an int, dropping any fraction.
		position[1] = (int) penX;
	}
}
