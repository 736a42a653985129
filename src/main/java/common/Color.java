/*
 * Holds an RGBA color as four floats meant to lie in 0..1, and copies it to and from the current
 * color array of the AdaGL adapter.
 */
package common;

import adapter.AdaGL;

public final class Color {
   public float red;
   public float green;
   public float blue;
   public float alpha;

   /**
    * The default color is opaque white.
    */
   public Color() {
      this.red = 1.0F;
      this.green = 1.0F;
      this.blue = 1.0F;
      this.alpha = 1.0F;
   }

   public Color(int rgb) {
      this.setRgb(rgb);
   }

   public void set(float red, float green, float blue, float alpha) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
   }

   public void setRgb(int rgb) {
      // The top byte of rgb is dropped and alpha is always full. For example, 0xFF8000 gives red
      // 1.0, green 128/255 ≈ 0.502, blue 0 and alpha 1.0.
      this.setRgba(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, 100);
   }

   // Color channels are 0..255, alpha is a percentage 0..100
   public void setRgba(int red, int green, int blue, int alpha) {
      this.red = red / 255.0F;
      this.green = green / 255.0F;
      this.blue = blue / 255.0F;
      this.alpha = alpha / 100.0F;
   }

   public void readFromGl(AdaGL gl) {
      float[] color = gl.getColor();
      this.red = color[0];
      this.green = color[1];
      this.blue = color[2];
      this.alpha = color[3];
   }

   public void applyToGl(AdaGL gl) {
      // The current array is fetched first so that setColor receives an array of the adapter's own
      // shape with all four entries overwritten.
      float[] color = gl.getColor();
      color[0] = this.red;
      color[1] = this.green;
      color[2] = this.blue;
      color[3] = this.alpha;
      gl.setColor(color);
   }
}
