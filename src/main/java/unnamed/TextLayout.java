package unnamed;

/**
 * A bitmap font (native kind 1) made by PngDecoder.decodeFrame: the glyphs of chars[i] are the
 * atlas regions listed in glyphs[i] = {entry count, advance, x offset, y offset, 5-byte entries}.
 * DrawBuffer.draw draws with it.
 */
public final class TextLayout extends PooledObject {
   public int style;
   public int size;
   public int height;
   public Assets atlas;
   public char[] chars;
   public byte[][] glyphs;

   public TextLayout(Assets atlas, char[] chars, byte[][] glyphs, byte height) {
      super((byte) 1);
      this.atlas = atlas;
      this.chars = chars;
      this.glyphs = glyphs;
      this.height = height;
   }

   /** The glyph table index of c, or -1 when the font lacks it. */
   public int glyphIndex(char c) {
      // A linear search; when a char is listed twice, the first entry wins.
      for (int i = 0; i < chars.length; i++) {
         if (chars[i] == c) {
            return i;
         }
      }
      return -1;
   }

   public int charWidth(char c) {
      int glyph = glyphIndex(c);
      // The advance byte is read unsigned: a stored -56 gives 200. A char the font lacks is 0
      // wide.
      return glyph < 0 ? 0 : glyphs[glyph][1] & 0xFF;
   }

   public int stringWidth(Link text) {
      return stringWidth(text.key());
   }

   /**
    * Just the sum of the advances; nothing is added between chars.
    */
   public int stringWidth(String value) {
      int width = 0;
      for (int i = 0; i < value.length(); i++) {
         width += charWidth(value.charAt(i));
      }
      return width;
   }
}
