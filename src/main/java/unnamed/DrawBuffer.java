package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A display list (native kind 2): paint handlers record drawing commands, and paint replays them.
 * Objects that commands name (images, pictures, fonts) are kept in Assets.items and recorded by
 * index; a string's chars are recorded in the list. Commands: 0 image (index, x, y, anchor), 1 line
 * (x1, y1, x2, y2), 2 colour (high, low), 3 fillRect, 4 drawRect, 5 fillArc, 6 drawArc, 7 string
 * (font, x, y, anchor, length, chars),
 * 8 rounded fill (x, y, w, h, arc w, arc h), 9 push clip (previous top, x, y, w, h), 10 picture
 * (index, x, y, alpha, transform), 11 pop clip.
 */
public final class DrawBuffer extends PooledObject {
   /** Released by GameCore.disposeAll with the loop's objects; nothing in the player assigns it. */
   public static DrawBuffer pool;
   public short[] commands;
   public int size;
   public int capacity;
   /** Where the innermost pushed clip keeps the previous top; chained through commands. */
   public int stackTop;
   public int color;
   public int strokeStyle = Graphics.SOLID;
   /** The area the recorded commands were made for; a paint that it covers replays them as they are. */
   public Rect cachedRect;

   public DrawBuffer() {
      super((byte) 2);
      capacity = 128;
      commands = new short[capacity];
   }

   public void grow(int n) {
      short[] grown = new short[capacity + n];
      System.arraycopy(commands, 0, grown, 0, size);
      commands = grown;
      capacity += n;
   }

   private void record(int a, int b, int c, int d, int e, int f, int g, int length) {
      // No record is longer than 7 slots, so one step of 128 always makes room.
      if (size + length > capacity) {
         grow(128);
      }
      // Every value is cut to 16 bits, so coordinates and sizes outside -32768 to 32767 wrap.
      commands[size++] = (short) a;
      if (length > 1) commands[size++] = (short) b;
      if (length > 2) commands[size++] = (short) c;
      if (length > 3) commands[size++] = (short) d;
      if (length > 4) commands[size++] = (short) e;
      if (length > 5) commands[size++] = (short) f;
      if (length > 6) commands[size++] = (short) g;
   }

   /** The index of an image in Assets.items, added there on first use. */
   public int imageIndex(Assets image) {
      // An image keeps its index for as long as it stays in Assets.items. A paint replays recorded
      // commands against that same index.
      return index(image);
   }

   private static int index(Object item) {
      if (Assets.items == null) {
         Assets.items = new java.util.Vector();
      }
      int index = Assets.items.indexOf(item);
      if (index < 0) {
         index = Assets.items.size();
         Assets.items.addElement(item);
      }
      return index;
   }

   public void setColor(int rgb) {
      color = rgb;
      // The colour is split into two shorts. For 0x12ABCD this records 0x0012 and 0xABCD (stored
      // as -21555), and paint masks them back to 0x12ABCD.
      record(2, rgb >> 16, rgb, 0, 0, 0, 0, 3);
   }

   public void fillRect(int x, int y, int w, int h) {
      record(3, x, y, w, h, 0, 0, 5);
   }

   public void drawRect(int x, int y, int w, int h) {
      record(4, x, y, w, h, 0, 0, 5);
   }

   public void fillArc(int x, int y, int w, int h, int start, int arc) {
      record(5, x, y, w, h, start, arc, 7);
   }

   public void drawArc(int x, int y, int w, int h, int start, int arc) {
      record(6, x, y, w, h, start, arc, 7);
   }

   public void drawString(Link text, TextLayout font, int x, int y, int anchor) {
      String value = text.key();
      // The six-short header ends with the length, and the chars follow, so a string takes 6 +
      // length slots. A font of -1 means the device font.
      record(7, font == null ? -1 : index(font), x, y, anchor, value.length(), 0, 6);
      // record only made room for the header, so the chars need their own check.
      if (size + value.length() > capacity) {
         grow(value.length() + 128);
      }
      for (int i = 0; i < value.length(); i++) {
         commands[size++] = (short) value.charAt(i);
      }
   }

   /** Fills the rectangle with corners rounded by the given arc width and height. */
   public void fillRegion(int arcWidth, int arcHeight, Rect rect) {
      record(8, rect.x, rect.y, rect.width, rect.height, arcWidth, arcHeight, 7);
   }

   /** Saves the clip and narrows it to the rectangle, until the next pop (command 11). */
   public void setClip(int x, int y, int w, int h) {
      // The previous stackTop is stored inside the command. stackTop then points at that slot
      // (size - 5), which chains nested clips together.
      record(9, stackTop, x, y, w, h, 0, 6);
      stackTop = size - 5;
   }

   public void drawPicture(Sprite picture, int x, int y, int alpha, int transform) {
      record(10, index(picture), x, y, alpha, transform, 0, 6);
   }

   /** Forgets the recorded commands and the area they were made for. */
   public void invalidate() {
      // Capacity is kept; the next recording overwrites the old commands.
      size = 0;
      stackTop = 0;
      if (cachedRect != null) {
         Vm.release(cachedRect);
         cachedRect = null;
      }
   }

   /** Replays the commands onto g, inside clip (g's own clip when clip is null). */
   public void paint(Graphics g, Rect clip) {
      if (clip != null) {
         g.setClip(clip.x, clip.y, clip.width, clip.height);
      }
      // A push clip takes 6 slots, so at most size / 6 can be saved at once. For example, size 20
      // gives room for 4 clips, which is 16 ints.
      int[] saved = new int[4 * (size / 6 + 1)];
      int depth = 0;
      // Each replay starts in black until a colour command comes.
      g.setColor(0);
      short[] c = commands;
      for (int i = 0; i < size;) {
         switch (c[i]) {
            case 0:
               // getImage first applies any drawing that is pending on that image.
               g.drawImage(((Assets) Assets.items.elementAt(c[i + 1])).getImage(), c[i + 2], c[i + 3], c[i + 4]);
               i += 5;
               break;
            case 1:
               g.drawLine(c[i + 1], c[i + 2], c[i + 3], c[i + 4]);
               i += 5;
               break;
            case 2:
               // This joins the two recorded halves back into 0xRRGGBB.
               g.setColor((c[i + 1] & 0xFF) << 16 | c[i + 2] & 0xFFFF);
               i += 3;
               break;
            case 3:
               g.fillRect(c[i + 1], c[i + 2], c[i + 3], c[i + 4]);
               i += 5;
               break;
            case 4:
               g.drawRect(c[i + 1], c[i + 2], c[i + 3], c[i + 4]);
               i += 5;
               break;
            case 5:
               g.fillArc(c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5], c[i + 6]);
               i += 7;
               break;
            case 6:
               g.drawArc(c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5], c[i + 6]);
               i += 7;
               break;
            case 7: {
               char[] chars = new char[c[i + 5]];
               for (int k = 0; k < chars.length; k++) {
                  chars[k] = (char) c[i + 6 + k];
               }
               // c[i + 1] is -1 for the device font, so no lookup is made for it.
               draw(new String(chars), c[i + 1] < 0 ? null : (TextLayout) Assets.items.elementAt(c[i + 1]), c[i + 2], c[i + 3], c[i + 4], g);
               i += 6 + chars.length;
               break;
            }
            case 8:
               g.fillRoundRect(c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5], c[i + 6]);
               i += 7;
               break;
            case 9:
               saved[depth++] = g.getClipX();
               saved[depth++] = g.getClipY();
               saved[depth++] = g.getClipWidth();
               saved[depth++] = g.getClipHeight();
               // Slot i + 1 holds the clip chain and is skipped here. clipRect intersects, so a
               // nested clip can only narrow.
               g.clipRect(c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
               i += 6;
               break;
            case 10:
               ((Sprite) Assets.items.elementAt(c[i + 1])).paint(g, c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
               i += 6;
               break;
            // Command 11, and any code not listed, takes one slot and restores the last saved
            // clip. A pop with nothing saved does nothing.
            default:
               if (depth > 0) {
                  depth -= 4;
                  g.setClip(saved[depth], saved[depth + 1], saved[depth + 2], saved[depth + 3]);
               }
               i += 1;
               break;
         }
      }
   }

   /**
    * Draws text with a bitmap font (the device font when font is null) at x, y as anchor places
    * it: each glyph's 5-byte entries are atlas regions, packed as source x (10 bits), source y
    * (10), width (6), height (6), x offset (4) and y offset (4).
    */
   public static void draw(Link text, TextLayout font, int x, int y, int anchor, Graphics g) {
      draw(text.key(), font, x, y, anchor, g);
   }

   private static void draw(String value, TextLayout font, int x, int y, int anchor, Graphics g) {
      if (font == null) {
         g.drawString(value, x, y, anchor);
         return;
      }
      int width = font.stringWidth(value);
      if ((anchor & Graphics.HCENTER) != 0) {
         // The width comes from font.stringWidth, so centring and right anchoring use the font's
         // own measure.
         x -= width / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= font.height / 2;
      } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= font.height;
      }
      for (int i = 0; i < value.length(); i++) {
         int glyph = font.glyphIndex(value.charAt(i));
         // A char with no glyph draws nothing and does not advance x.
         if (glyph < 0) {
            continue;
         }
         // Glyph table layout: byte 0 is the entry count, byte 1 the advance, bytes 2 and 3 signed
         // offsets, then 5-byte entries from byte 4. For example, entry 1 starts at bit 72.
         byte[] table = font.glyphs[glyph];
         for (int e = 0; e < (table[0] & 0xFF); e++) {
            int bit = (4 + e * 5) * 8;
            int w = PngDecoder.readBitField(6, table, bit + 20, false);
            int h = PngDecoder.readBitField(6, table, bit + 26, false);
            // An entry of zero width or height is skipped, but the glyph still advances.
            if (w > 0 && h > 0) {
               g.drawRegion(font.atlas.getImage(), PngDecoder.readBitField(10, table, bit, false),
                     PngDecoder.readBitField(10, table, bit + 10, false), w, h, 0,
                     x + table[2] + PngDecoder.readBitField(4, table, bit + 32, false),
                     y + table[3] + PngDecoder.readBitField(4, table, bit + 36, false), Graphics.TOP | Graphics.LEFT);
            }
         }
         x += table[1] & 0xFF;
      }
   }
}
