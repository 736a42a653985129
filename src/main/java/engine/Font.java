/*
 * Measures and draws text for two font slots, each backed by an AdaTTF glyph source. Size, scale,
 * spacing and the sprite-sheet path are static and shared by every slot. configure must therefore
 * run before create, which hands size to AdaTTF, and before loadMetrics, which reads the path.
 * Drawing fills a RenderBatch from the draw data AdaTTF returns and passes it to the active
 * shader. Modes 2 and above also need the sheet and advances that loadMetrics fills.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaTTF;

import common.Color;
import common.RenderBatch;
import common.Utils;

import shader.BaseShader;

public final class Font  {

    private static String fontName;
    private static SpriteSheet sheet;
    /**
     * Holds one x value per sheet frame, indexed by the color1 argument in drawGlyphs; it is
     * filled once and kept across reloads.
     */
    private static float[] advances;
    private static float spacing;
    private static float scale;
    private static int size;
    /**
     * There are two slots, so fontId in create and pos in getFont must be 0 or 1.
     */
    private static Font[] fonts = new Font[2];

    private AdaTTF ttf;
    private float normalSpacing;
    private float altSpacing;

    private Font(int fontId , int texId , int stride , int rows , float normalSpacing , float altSpacing) {
        // Charges the texture to the ImageMemory setting in kilobytes, plus one: texId 1, stride
        // 512 and rows 256 give 524288 bytes, so 513 is subtracted.
        Settings.putInt("ImageMemory" , Settings.getInt("ImageMemory") - (texId * stride * 4 *  rows)/1024 - 1);
        this.ttf = new AdaTTF(fontId , size , texId , stride , rows , normalSpacing , altSpacing);
        this.normalSpacing = normalSpacing;
        this.altSpacing = altSpacing;
    }

    private float measureId(int pixelSize , int id) {
        // first element holds the number of characters that follow
        char[] chars  = Utils.getTextChars(id);
        // Measures chars[0] characters starting at index 1, and adds no spacing, unlike
        // measureString.
        return measureChars(pixelSize , chars , 1 , chars[0]);
    }

    private float measureString(int pixelSize , String text , boolean lookupAlt) {
        // Scales from the configured size to pixelSize: size 20, pixelSize 30 and scale 1 give a
        // factor of 1.5.
        float factor  = ((float)pixelSize/size) * scale;
        // With lookupAlt set, a leading '@' is skipped and the alternate spacing is used instead;
        // measure only calls this for non-empty text, so charAt(0) is in range.
        int start = ((lookupAlt && (text.charAt(0) == '@')) ? 1 : 0);
        float spacingUsed = (start != 0) ? this.altSpacing : this.normalSpacing;
        float total = 0f;
        for (int i = start ; i < text.length() ; i++) {
            total += ttf.charWidth(text.charAt(i)) + spacingUsed;
        }
        return total * factor;
    }

    private float measureChars(int pixelSize , char[] chars , int start , int len) {
        float factor  = ((float)pixelSize/size) * scale;
        float total = 0f;
        int end = start + len;
        for (int i = start ; i < end ; i++) {
            total += ttf.charWidth(chars[i]);
        }
        return total * factor;
    }

    public static Font getFont(int pos) {
        return fonts[pos];
    }

    public static void loadMetrics() {
        // The sheet is reloaded on every call, which is needed after clearTextures drops it, but
        // advances are built only on the first call.
        sheet = SpriteSheet.loadSheet(fontName);
        if (advances != null) {
            return;
        }
        float[] rect = new float[6];
        advances = new float[sheet.getFrameCount()];
        for (int i = 0 ; i < advances.length ; i++) {
            sheet.getFrameRect(i , rect);
            // Only element 0 of each frame rect is kept.
            advances[i] = rect[0];
        }
    }

    public static void create(int fontId , int texId , int stride , int rows , float normalSpacing , float altSpacing) {
        // A slot that is already filled is kept, and the new arguments are ignored after the
        // message.
        if (fonts[fontId] != null) {
            System.out.println("Font already create " + fontId);
        } else {
            fonts[fontId] = new Font(fontId , texId , stride , rows , normalSpacing , altSpacing);
        }
    }

    public static void configure(int fontSize, String path, int gap, float scaleFactor) {
        size = fontSize;
        fontName = path;
        spacing = gap;
        scale = scaleFactor;
    }

    public static void flushStringMaps(AdaGL gl) {
        for (int k = 0 ; k < fonts.length ; k++) {
            Font font = fonts[k];
            if (font != null) {
                font.ttf.checkStrMap(gl);
            }
        }
    }

    /**
     * Reads arrayData as texture (0), vertex buffer (1), count (2), two edge-offset inputs (3 and
     * 4) and vertex array (5).
     */
    private void drawGlyphs(AdaGL gfx , int[] arrayData , int color1 , int color2 , boolean flag , int mode , int index) {
        RenderBatch batch = RenderBatch.acquire();
        BaseShader shader = ShaderManager.getActiveShader();
        batch.texture = arrayData[0];
        batch.vertexArray = arrayData[5];
        Color c1 = Settings.getColor(color1);
        Color c2 = Settings.getColor(color2);

        // Modes 2 and above mask with the sheet's texture, send color2 as the tint, and put the
        // glyph size and the advance at index color1 into bounds; flag adds the shared spacing.
        if (mode >= 2) {
            batch.maskTexture = sheet.getVboId(gfx);
            batch.tint[0] = mode;
            batch.tint[1] = c2.red;
            batch.tint[2] = c2.green;
            batch.tint[3] = c2.blue;
            batch.bounds[0] = size;
            batch.bounds[1] = (flag) ? spacing : 0f;
            batch.bounds[2] = advances[color1];
            batch.bounds[3] = 0f;
        } else {
            // Lower modes use no mask, send color1 as the tint and put color2 into bounds.
            batch.uvBuffer = 0;
            batch.maskTexture = 0;
            batch.tint[0] = mode;
            batch.tint[1] = c1.red;
            batch.tint[2] = c1.green;
            batch.tint[3] = c1.blue;
            batch.bounds[0] = 0f;
            batch.bounds[1] = c2.red;
            batch.bounds[2] = c2.green;
            batch.bounds[3] = c2.blue;
        }
        batch.vertexBuffer  = arrayData[1];
        batch.count  = arrayData[2];
        float offsetX = SpriteSheet.getEdgeOffset(index , (0.010001f * arrayData[3]));
        float offsetY = SpriteSheet.getEdgeOffsetY(index , arrayData[4]);
        // Translates only when an offset is non-zero, and the translation stays on gfx after the
        // draw.
        if (offsetX != 0f || offsetY != 0f) {
            gfx.translate(offsetX, offsetY , 0f);
        }
        shader.drawBatch(gfx , batch);
    }

    public static void clearTextures(AdaGL gfx) {

        for (int k = 0 ; k < fonts.length ; k++) {
            Font font = fonts[k];
            if (font != null) {
                font.ttf.clearTexture(gfx);
            }
        }
         // Because the sheet is dropped, drawing in mode 2 or higher needs loadMetrics to run
         // again first.
         sheet = null;
    }

    public float measure(String text , int id , int pixelSize , boolean lookupAlt) {
        // A null text measures the stored text for id instead, and an empty string measures 0.
        if (text != null) {
            if (text.length() > 0) {
                return measureString(pixelSize, text, lookupAlt);
            }
            return 0f;
        }
        return measureId(pixelSize, id);
    }

    public void drawString(AdaGL gfx , String text , int id , int color1 , int color2 , boolean flag , int mode , int index , boolean flag2) {
        // A null text draws the stored text for id, and an empty string draws nothing.
        if (text != null) {
            if (text.length() > 0) {
                drawGlyphs(gfx , ttf.getDrawData(gfx , text , flag2) , color1 , color2 , flag , mode , index);
            }
        } else {
            drawGlyphs(gfx , ttf.getDrawData(gfx, id) , color1 , color2 , flag , mode , index);
        }
    }

    public void drawText(String text, int number , float x, float y, int align , int size) {
        // The push and pop bracket the view change so the translate and scale do not reach later
        // draws.
        RenderQueue.pushMatrix();
        RenderQueue.translateView(x, y, 0f);
        // this.size is the shared configured size and the size parameter is the target size; only
        // the x scale also applies the shared scale factor.
        float scalex = ((float) size/this.size);
        RenderQueue.scaleView(scalex * scale , scalex , 1f);
        RenderQueue.drawTextAt(this , text , number , align);
        RenderQueue.popMatrix();
    }

    public float charAdvance(int ch) {
        // Uses the normal spacing and the scale, but not the pixel-size factor that the measure
        // methods apply.
        return (ttf.charWidth(ch) + this.normalSpacing) * scale;
    }

    public int getSize() {
        return size;
    }
}
