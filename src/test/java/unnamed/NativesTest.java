/*
 * Assembles one-routine programs with Program, runs each in the emulator through run, and checks
 * the values the routine left in the statics of class 1, along with objects and pixels reached
 * through them. The helpers encode the data the natives read: big-endian numbers, array and string
 * constants, packed images with a palette, pixels and optional picture shapes or glyph tables, and
 * extra resource chunks placed after the code chunk. Results reach the assertions only through
 * statics (ps, cr) and the engine's refs and arrayData tables. land makes recorded drawing happen
 * before pixels are read.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Program.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class NativesTest {
   /**
    * Palette indices of the 4x2 test image, row by row: index 1 (red) in columns 0 and 1, index 2
    * (green) in columns 2 and 3.
    */
   private static final byte[] IDX = b(1, 1, 2, 2, 1, 1, 2, 2);
   /**
    * Colours are 24-bit RGB; W also masks alpha off pixels read back.
    */
   private static final int R = 0xFF0000, G = 0xFF00, W = 0xFFFFFF;

   private static byte[] be(long v, int n) {
      // Keeps the low n bytes of v, most significant first; for example be(0x1234, 3) gives 0x00,
      // 0x12, 0x34.
      byte[] r = new byte[n];
      for (int i = 0; i < n; i++) {
         r[i] = (byte) (v >> 8 * (n - 1 - i));
      }
      return r;
   }

   /**
    * LOADC carries the pool offset as two bytes, high byte first, followed by the target register.
    */
   private static byte[] ld(int r, int off) { return b(LOADC, 0, off >> 8, off, r); }

   /**
    * Stores register r into static i of class 1, the only class run creates.
    */
   private static byte[] ps(int i, int r) { return b(PUTS, 1, i, r); }

   /** CALLN method m on register r with only a result, kept in static i. */
   private static byte[] cr(int m, int r, int i) { return b(CALLN, m, r, 4, PUTS, 1, i, 4); }

   /** An array constant of elements of the given width. */
   private static int arr(Program p, int type, int width, int... v) {
      // Each value is cut to width bytes, so a width below 4 keeps only the value's low bytes.
      byte[] out = {};
      for (int x : v) {
         out = c(out, be(x, width));
      }
      return p.array(type, v.length, out);
   }

   /**
    * Each call registers a new byte-array type and uses it for this constant.
    */
   private static int bytes(Program p, byte[] v) { return p.array(p.type(4, 0, 1), v.length, v); }

   /**
    * Runs routine 0 of a class with 24 statics, its registers 1.. tagged as given (r ref, i int,
    * a array), the rest up to 19 ints and 20, 21 refs (for land); chunks become chunks 1.., the
    * boot chunk comes last.
    */
   private static Engine run(Program p, String tags, byte[] body, byte[]... chunks) throws Exception {
      // Tags cover registers 1 to 21: the given letters, then 'i' up to register 19, then 'r' for
      // registers 20 and 21, which land uses. For example, "rrriirrar" leaves registers 10 to 19
      // as ints.
      String t = (tags + "iiiiiiiiiiiiiiiiiii").substring(0, 19) + "rr";
      int[] all = new int[21];
      for (int i = 0; i < 21; i++) {
         // Maps each letter to its tag code: r to 48, i to 1, a to 64.
         all[i] = new int[]{48, 1, 64}["ria".indexOf(t.charAt(i))];
      }
      Program.Cls k = p.cls(0).statics(24).routine(0, p.sig(all), b(), c(body, RET));
      byte[] bin = p.build(new Program.Cls[]{k}, 1, 0, 0, b(), b());
      // Bytes 2 and 3 hold chunk 0's length, so n is where the boot chunk begins, just after chunk
      // 0's 4-byte header and body.
      int n = 4 + ((bin[2] & 255) << 8 | bin[3] & 255);
      byte[] out = Arrays.copyOf(bin, n);
      for (int i = 0; i < chunks.length; i++) {
         // Each extra chunk gets the same 4-byte header that Program.chunk writes, numbered 1, 2,
         // ... in argument order.
         out = c(out, 0x65, i + 1, chunks[i].length >> 8, chunks[i].length, chunks[i]);
      }
      // Renumbers the boot chunk's index byte so that it comes after the extra chunks; this has to
      // happen before the copyOfRange below copies the boot chunk.
      bin[n + 1] = (byte) (chunks.length + 1);
      Engine e = Emu.run(c(out, Arrays.copyOfRange(bin, n, bin.length)));
      // A failure flagged while the program ran fails the test here, before any static is read.
      assertFalse(GameScreen.failed);
      return e;
   }

   private static int[] st(Engine e, int... i) {
      int[] v = new int[i.length];
      for (int j = 0; j < i.length; j++) {
         v[j] = e.methodTable[1].staticFields[i[j]];
      }
      return v;
   }

   /**
    * Reference statics hold an index into the engine's refs table.
    */
   private static Object o(Engine e, int i) { return e.refs[st(e, i)[0]]; }

   private static int[] rect(Object r) { return new int[]{((Rect) r).x, ((Rect) r).y, ((Rect) r).width, ((Rect) r).height}; }

   /** Checks pixels (x, y, rgb triples) of the image static 0 holds. */
   private static void px(Engine e, int... xyRgb) {
      // Reads one pixel at a time and masks off alpha, since only RGB is compared.
      Image img = ((Assets) o(e, 0)).getImage();
      int[] a = new int[1];
      for (int j = 0; j < xyRgb.length; j += 3) {
         img.getRGB(a, 0, 1, xyRgb[j], xyRgb[j + 1], 1, 1);
         assertEquals("pixel " + j / 3, xyRgb[j + 2], a[0] & W);
      }
   }

   /** Packed image data: shapes (section 1), palette (2), pixels (5), glyph table (6). */
   private static byte[] packed(int w, int h, byte[] idx, byte[] shapes, byte[] glyphs) throws Exception {
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      DeflaterOutputStream d = new DeflaterOutputStream(z);
      for (int y = 0; y < h; y++) {
         // Each row of indices follows a 0 byte, and the whole stream is deflated in the zlib
         // format that DeflaterOutputStream writes.
         d.write(0);
         d.write(idx, y * w, w);
      }
      d.close();
      // The flag byte is always 0x24, plus 2 when shapes follow and 0x40 when glyphs do; then come
      // the width and height, two bytes each.
      byte[] out = c(0x24 | (shapes == null ? 0 : 2) | (glyphs == null ? 0 : 0x40), be(w, 2), be(h, 2));
      // Sections go in the order shapes, palette, pixels, glyphs, each led by a 4-byte length, and
      // absent ones are left out. The palette has four 3-byte entries: black, red, green, blue.
      for (byte[] v : new byte[][]{shapes, c(be(0, 3), be(R, 3), be(G, 3), be(0xFF, 3)), z.toByteArray(), glyphs}) {
         out = v == null ? out : c(out, be(v.length, 4), v);
      }
      return out;
   }

   /** A picture shape w x h; regions are sx, sy, ex, ey, dx, dy. */
   private static byte[] shape(int w, int h, int... r) {
      // Byte 0 is the region count; 128 is written as the byte 0x80. Width and height follow as 12
      // bits each in three bytes, so 4x2 gives 0x00, 0x40, 0x02.
      byte[] out = c(r.length / 6, w >> 4, (w & 15) << 4 | h >> 8, h);
      for (int i = 0; i < r.length; i += 6) {
         // Each region is one 8-byte word with 10-bit fields: sx, sy, ex and ey at bits 54, 44, 34
         // and 24, then dx and dy masked to 10 bits at bits 14 and 4. A negative offset keeps its
         // two's-complement low bits.
         out = c(out, be((long) r[i] << 54 | (long) r[i + 1] << 44 | (long) r[i + 2] << 34 | (long) r[i + 3] << 24
               | (long) (r[i + 4] & 1023) << 14 | (long) (r[i + 5] & 1023) << 4, 8));
      }
      return out;
   }

   /**
    * Image 4x2, red left half, green right half; picture 0 = the green half, 1 = green|red in 128
    * regions (the red half 127 times), 2 to n - 1 = the green half again.
    */
   private static byte[] pictures(int n) throws Exception {
      int[] r = new int[128 * 6];
      for (int i = 0; i < r.length; i += 6) {
         // Regions 0 to 126 copy the red half, (0,0) to (1,1), to x 2; the last region copies the
         // green half, (2,0) to (3,1), to x 0.
         System.arraycopy(i < 127 * 6 ? new int[]{0, 0, 1, 1, 2, 0} : new int[]{2, 0, 3, 1, 0, 0}, 0, r, i, 6);
      }
      // The set starts with the picture count byte, then picture 0 (green), then picture 1 (the
      // 128 regions), then green pictures up to index n - 1.
      byte[] green = shape(2, 2, 2, 0, 3, 1, 0, 0), all = c(n, green, shape(4, 2, r));
      for (int i = 2; i < n; i++) {
         all = c(all, green);
      }
      return packed(4, 2, IDX, all, null);
   }

   /** A glyph: header (extended when ox >= 0), char code, entries sx, sy, w, h, xo, yo. */
   private static byte[] glyph(int adv, int ox, int ch, int... e) {
      int n = e.length / 6;
      // The short header puts the advance above the entry count, shifted left by 6. The extended
      // header sets bit 23 and puts the advance at bit 16, ox at bit 11 and the count below. For
      // example, glyph(4, -1, 'A', one entry) starts with 0x01, 0x01.
      byte[] out = c(ox < 0 ? be(adv << 6 | n, 2) : be(1 << 23 | adv << 16 | ox << 11 | n, 3), be(ch, 2));
      for (int i = 0; i < e.length; i += 6) {
         // Each entry takes 5 bytes: sx at bit 30, sy at 20, w at 14, h at 8, xo at 4 and yo in
         // the low 4 bits.
         out = c(out, be((long) e[i] << 30 | (long) e[i + 1] << 20 | e[i + 2] << 14 | e[i + 3] << 8 | e[i + 4] << 4 | e[i + 5], 5));
      }
      return out;
   }

   /** Lands what was recorded into the image in register r: drawing it elsewhere asks for it. */
   private static byte[] land(int r) {
      // Uses only registers 19 to 21, which run tags int, ref, ref; a test body must leave them
      // free before calling this.
      return c(k(19, 1), NEWN, 20, 3, 3, 19, 19, 19, CALLN, 4, 20, 21, CALLN, 8, 21, r, 19, 19, 19);
   }

   @Test
   public void stringNativesBuildAndReadScriptStrings() throws Exception {
      Program p = new Program();
      p.type(4, 0, 1);
      p.type(3, 0, 1);
      // r1 result, r2 text, r3 temp, r6 r7 arguments, r9 separator
      byte[] ai = b(NEWN, 3, 8, 7, 4, CALLN, 9, 1, 3, CALLN, 9, 1, 9), al = b(CALLN, 9, 1, 3, CALLN, 9, 1, 9);
      Engine e = run(p, "rrriirrar", c(ld(1, p.string("")), ld(9, p.string("|")),
         ld(2, p.string("  Hello World  ")), CALLN, 22, 2, 2, CALLN, 4, 2, 4, ai, k(5, 4), CALLN, 17, 2, 5, 4, ai,
         ld(6, p.string("o")), CALLN, 8, 2, 6, 4, ai, k(5, 5), CALLN, 12, 2, 6, 5, 4, ai,
         k(5, 'l'), CALLN, 13, 2, 5, 4, ai, k(4, 4), CALLN, 23, 2, 5, 4, 4, ai,
         k(5, 6), CALLN, 6, 2, 5, 3, al, k(4, 0), k(5, 5), CALLN, 5, 2, 4, 5, 3, al,
         CALLN, 18, 2, 3, al, CALLN, 16, 2, 3, al, ld(7, p.string("0")), CALLN, 14, 2, 6, 7, 3, al,
         NEWN, 3, 8, 3, 2, ld(7, p.string("!")), CALLN, 9, 3, 7, al, CALLN, 9, 1, 2, CALLN, 9, 1, 9,
         k(4, -42), ai, k(4, 65), NEWN, 3, 8, 10, 4, al, k(4, 200), NEWN, 3, 8, 11, 4, al,
         k(4, 70000), NEWN, 3, 8, 15, 4, al, k(4, 1), NEWN, 3, 8, 20, 4, al,
         ld(6, p.string("\u00e9\u20ac")), CALLN, 1, 6, 8, ALEN, 4, 8, ai, NEWN, 3, 8, 21, 8, al,
         CALLN, 2, 6, 8, ALEN, 4, 8, ai, NEWN, 3, 8, 19, 8, al, EXEC, 9, 2, 1, EXEC, 9, 4, 1, ps(0, 1)));
      // -56 is 200 cut to a signed byte, 4464 is 70000 cut to 16 bits (70000 - 65536), and 65
      // prints as A.
      assertEquals("11|111|4|7|2|9|World|Hello|HELLO WORLD|hello world|Hell0 W0rld|Hello World!|Hello World|"
         + "-42|A|-56|4464|true|5|\u00e9\u20ac|2|\u00e9\u20ac|", ((Link) o(e, 0)).key());
   }

   @Test
   public void imagesAndPicturesAreDrawnIntoADrawableImage() throws Exception {
      Program p = new Program();
      p.type(48, 0, 1);
      // pictures(130) puts a count byte above 127 in front of the set.
      int img = bytes(p, packed(4, 2, IDX, null, null)), pics = bytes(p, pictures(130));
      byte[] pic = b(CALLN, 17, 2, 10, 4, 5, 6, 7);
      // r1 target, r2 its buffer, r3 image or set, r9 wrapper, r10 picture
      Engine e = run(p, "rrriiiiarr", c(k(4, 16), k(5, 12), k(6, 1), NEWN, 1, 3, 3, 4, 5, 6, CALLN, 4, 1, 2,
         k(6, 0), NEWN, 3, 3, 3, 4, 5, 6, k(13, 99), CALLN, 4, 3, 13, ps(3, 13),
         ld(8, img), k(4, 7), k(5, 0), EXEC, 6, 6, 4, 5, 8, EXEC, 6, 2, 4, 9, UNBOX, 3, 9, 48, 3,
         k(4, 0), k(5, 0), k(6, 20), CALLN, 8, 2, 3, 4, 5, 6,
         ld(8, pics), k(4, 8), k(5, 3), EXEC, 6, 6, 4, 5, 8, EXEC, 6, 2, 4, 9, UNBOX, 3, 9, 48, 18,
         GETN, 8, 3, 2, k(4, 1), AGET, 9, 8, 4, UNBOX, 10, 9, 48, 4,
         k(4, 0), k(5, 4), k(6, 255), k(7, 0), pic, k(4, 8), k(5, 0), k(7, 1), pic, k(4, 12), k(5, 8), k(6, 128), pic,
         land(1), CALLN, 1, 10, 13, ps(6, 13), k(4, 0), k(5, 8), k(7, 0), pic, land(1), ps(0, 1)));
      // The width after a translucent quarter turn is the picture's own again.
      assertArrayEquals(new int[]{0, 4}, st(e, 3, 6));
      // MicroEmulator's drawRGB stores the pixels as they are, so translucent ones show unblended.
      px(e, 0, 0, R, 3, 1, G, 0, 4, G, 3, 5, R, 4, 4, W, 9, 1, G, 8, 2, R, 10, 0, W, 12, 8, G, 13, 11, R, 1, 9, G, 2, 8, R);
   }

   @Test
   public void fontsMeasureAndDrawTextFromTheirGlyphs() throws Exception {
      Program p = new Program();
      // Atlas 8x4: red 3 wide at 0, green 2 wide at 4, blue 1 wide at 7.
      byte[] atlas = new byte[32];
      for (int i = 0; i < 32; i++) {
         atlas[i] = (byte) ("11102203".charAt(i % 8) - '0');
      }
      // The glyph table holds 3 glyphs. The U+4E00 glyph has two entries, the second shifted by xo
      // 1, and 'B' uses the extended header with ox 1.
      byte[] font = c(1, packed(8, 4, atlas, null, c(3, 4, glyph(4, -1, 'A', 0, 0, 3, 4, 0, 0),
         glyph(3, -1, 0x4E00, 4, 0, 1, 4, 0, 0, 4, 0, 1, 4, 1, 0), glyph(2, 1, 'B', 7, 0, 1, 4, 0, 0))));
      byte[] str = b(CALLN, 10, 2, 7, 3, 4, 5, 6);
      // r1 target, r2 its buffer, r3 font, r7 text, r9 wrapper
      Engine e = run(p, "rrriiirar", c(ld(8, arr(p, p.type(1, 0, 1), 4, 1)),
         EXEC, 6, 3, 8, k(4, 1), EXEC, 6, 2, 4, 9, UNBOX, 3, 9, 48, 1,
         ld(7, p.string("AB\u4e00")), CALLN, 1, 3, 7, 4, ps(1, 4), k(5, 'A'), CALLN, 2, 3, 5, 4, ps(2, 4),
         cr(3, 3, 3), k(5, 'Z'), CALLN, 2, 3, 5, 4, ps(4, 4),
         k(5, 7), PUTN, 3, 1, 5, k(5, 9), PUTN, 3, 2, 5, GETN, 4, 3, 1, ps(5, 4), GETN, 4, 3, 2, ps(6, 4),
         k(4, 32), k(5, 1), NEWN, 1, 3, 3, 4, 4, 5, CALLN, 4, 1, 2, ld(7, p.string("A\u4e00B")), k(4, 0), k(5, 0), k(6, 20), str,
         k(4, 16), k(5, 10), k(6, 3), str, ld(7, p.string("A")), k(4, 31), k(5, 31), k(6, 40), str, land(1), ps(0, 1)), font);
      assertArrayEquals(new int[]{9, 4, 4, 0, 7, 9}, st(e, 1, 2, 3, 4, 5, 6));
      px(e, 2, 3, R, 3, 0, W, 5, 3, G, 6, 0, W, 7, 3, W, 8, 0, 0xFF, 12, 8, R, 11, 8, W, 12, 7, W, 17, 11, G, 20, 8, 0xFF,
         29, 30, R, 30, 30, W, 26, 27, W, 27, 26, W);
   }

   @Test
   public void resourcesComeFromTheProgramAndDrawTheirFrames() throws Exception {
      Program p = new Program();
      int ti = p.type(1, 0, 1), ts = p.type(5, 0, 1), tss = p.type(5, 0, 2), tr = p.type(48, 0, 1);
      byte[] img = packed(4, 2, IDX, null, null), get = b(EXEC, 6, 2, 4, 9);
      int rows = p.array(tss, 2, b(0, 3, 0, 2, 0, 0, 0, 8, 0, 6, 0, 1, 0, 0, 0, 12, 0, 0, 0, 4, 0, 12));
      // r1 image, r2 sound, r3 pictures, r7 loaded set, r9 wrapper, r10 target, r11 its buffer, r12 rect
      Engine e = run(p, "rrriiirarrrraa",
         c(ld(8, arr(p, ti, 4, 1, 2, 3)), EXEC, 6, 3, 8, k(4, 1), get, UNBOX, 1, 9, 48, 3, ps(1, 1),
         k(4, 2), get, UNBOX, 2, 9, 48, 7, ps(2, 2), k(4, 3), get, UNBOX, 3, 9, 48, 18, ps(3, 3),
         k(4, 32), k(5, 1), NEWN, 10, 3, 3, 4, 4, 5, CALLN, 4, 10, 11, k(4, 1), CALLN, 1, 3, 4, 11,
         k(4, 4), k(5, 0), NEWN, 12, 5, 2, 4, 4, 5, 5, k(4, 0), CALLN, 2, 3, 4, 11, 12,
         k(4, 1), k(5, 0), CALLN, 3, 3, 4, 5, 12, ps(4, 12), k(5, 1), CALLN, 3, 3, 4, 5, 12, ps(5, 12),
         ld(13, rows), PUTN, 3, 1, 13, ld(14, arr(p, ts, 2, 5, 6)), PUTN, 3, 3, 14, ld(8, bytes(p, pictures(2))), BOX, 9, 8,
         k(4, 2), NEWARR, 14, tr, 4, k(5, 0), APUT, 14, 5, 9, BOX, 9, 1, k(5, 1), APUT, 14, 5, 9, PUTN, 3, 2, 14,
         EXEC, 0x12, 1, 3, 7, k(4, 0), CALLN, 1, 7, 4, 11, k(4, 1), CALLN, 1, 7, 4, 11,
         GETN, 14, 7, 2, ALEN, 4, 14, ps(6, 4), GETN, 13, 7, 1, k(5, 1), k(6, 4), AGET, 4, 13, 5, 6, ps(7, 4),
         GETN, 13, 7, 3, AGET, 4, 13, 5, ps(8, 4), k(4, 1), CALLN, 3, 7, 4, 5, 12, ps(9, 12), land(10), ps(0, 10),
         ld(8, arr(p, ti, 4, 2)), EXEC, 6, 5, 8, k(4, 1), get, ps(10, 9), k(4, 3), get, ps(11, 9), k(4, 2), get,
         UNBOX, 9, 9, 48, 7, ps(12, 9), EXEC, 6, 4, 4, EXEC, 6, 1, 4, get, ps(13, 9), EXEC, 6, 1, 4, get, ps(14, 9),
         ld(8, bytes(p, img)), k(5, 0), EXEC, 6, 6, 4, 5, 8, get, UNBOX, 9, 9, 48, 3, ps(15, 9)),
         c(0, img), b(2, 5, 1, 2, 3), c(3, pictures(2)));
      // Chunk 2 holds the bytes 2, 5, 1, 2, 3; the clip keeps 5 as its tag and 1, 2, 3 as its
      // data, without the leading 2.
      DataMessage clip = (DataMessage) o(e, 2);
      // Static 15 is built from an image constant rather than a chunk, so it has to be a different
      // Assets object from static 1.
      assertTrue(o(e, 3) instanceof Resources && o(e, 15) instanceof Assets && o(e, 15) != o(e, 1));
      assertEquals(4, ((Assets) o(e, 1)).getWidth());
      assertArrayEquals(b(5, 1, 2, 3), c((int) clip.tag, clip.data));
      assertArrayEquals(new int[]{0, 0, 4, 2}, rect(o(e, 4)));
      assertArrayEquals(new int[]{4, 12, 2, 2}, rect(o(e, 9)));
      px(e, 0, 0, G, 3, 1, R, 5, 5, G, 6, 4, W, 0, 8, R, 2, 8, G, 0, 12, G, 2, 12, R, 5, 13, G, 6, 12, W);
      // store keeps only the listed ids; retain and remove count holders.
      assertTrue(st(e, 13)[0] != 0);
      assertArrayEquals(new int[]{0, 3, 4, 6, 0, 0, st(e, 2)[0], 0}, st(e, 5, 6, 7, 8, 10, 11, 12, 14));
   }

   @Test
   public void theSoundClockSchedulesAndPlaysClips() throws Exception {
      Program p = new Program();
      int tc = p.type(48, 7, 1), ti = p.type(1, 0, 1);
      // A RIFF/WAVE header followed by 800 zero data bytes.
      byte[] wav = c("RIFF".getBytes(), 0x44, 3, 0, 0, "WAVEfmt ".getBytes(), 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0,
         0x40, 0x1F, 0, 0, 1, 0, 8, 0, "data".getBytes(), 0x20, 3, 0, 0, new byte[800]);
      byte[] now = b(EXEC, 23, 8, 1, 6), phase = b(EXEC, 23, 9, 1, 6);
      // r1 r2 clips, r9 found clip, r10 clip array, r11 phases
      Engine e = run(p, "rrriiiiaraa", c(ld(8, bytes(p, wav)), k(4, 1),
         NEWN, 1, 7, 2, 8, 4, k(4, 40), SYSSET, 23, 1, 4, SYSGET, 5, 23, 1, ps(1, 5), phase, ps(2, 6),
         k(4, 0), k(5, 1), EXEC, 23, 2, 1, 4, 5, now, k(4, 300), SUB, 4, 4, 6, EXEC, 23, 2, 1, 4, 5, now, ps(3, 6),
         phase, ps(4, 6), k(7, 1), EXEC, 23, 4, 7, now, ps(5, 6), EXEC, 23, 3, EXEC, 23, 4, 7, now, ps(6, 6),
         k(7, 101), EXEC, 23, 7, 1, 7, 9, ps(7, 9), k(7, 102), EXEC, 23, 7, 1, 7, 9, ps(8, 9),
         NEWN, 2, 7, 2, 8, 4, k(7, 1), EXEC, 23, 12, 2, 7, 6, ps(9, 6), EXEC, 23, 12, 1, 7, 6, ps(10, 6),
         k(5, 100000), k(7, 3), EXEC, 23, 11, 2, 5, 7, 7, cr(3, 2, 11), EXEC, 23, 9, 2, 6, ps(12, 6),
         EXEC, 23, 5, 6, 6, k(7, 5), EXEC, 23, 4, 7, phase, ps(13, 6),
         k(7, 2), NEWARR, 10, tc, 7, k(7, 0), APUT, 10, 7, 2, k(7, 1), APUT, 10, 7, 1, ld(11, arr(p, ti, 4, 102, 104, 105)),
         EXEC, 23, 6, 10, 11, 9, ps(14, 9), EXEC, 23, 10, phase, ps(15, 6), EXEC, 23, 1, phase, ps(16, 6), ps(0, 1),
         k(4, 100), SYSSET, 23, 1, 4));
      int c = st(e, 0)[0], ph = st(e, 13)[0];
      // The sixth value is 300 less one frame, so it follows Clock.frameMillis rather than a fixed
      // number.
      assertArrayEquals(new int[]{40, 100, 300, 101, 300, 300 - Clock.frameMillis, c, 0, 0, 1, 3, 101, c},
         st(e, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14));
      // Due: playing, finished, or failed where there is no sound device; a failed clip stays
      // failed through stop, and reset forgets it.
      assertTrue(ph == 102 || ph == 104 || ph == 105);
      assertTrue(ph != 105 || Arrays.equals(new int[]{105, 100}, st(e, 15, 16)));
   }

   @Test
   public void dataDigestDateAndRandomNatives() throws Exception {
      Program p = new Program();
      p.type(4, 0, 1);
      // Longer than one 64-byte block and holding a non-ASCII character, so both the multi-block
      // path and the UTF-8 encoding affect the digest.
      String text = "Digest me: a string longer than one 64-byte block, with \u00e9 in it.";
      Engine e = run(p, "rrriiiiaa", c(ld(8, bytes(p, b(1, 2, 3))), k(4, -5),
         NEWN, 1, 7, 2, 8, 4, CALLN, 1, 1, 9, ps(0, 9), cr(3, 1, 1),
         ld(2, p.string(text)), NEWN, 3, 19, 2, 2, CALLN, 1, 3, 9, ps(2, 9), CALLN, 3, 3, 9, 4, ps(3, 4),
         k(5, 0), k(6, 0), APUT, 9, 5, 6, CALLN, 3, 3, 9, 4, ps(4, 4), CALLN, 3, 3, 8, 4, ps(5, 4),
         ld(2, p.string("")), NEWN, 3, 19, 2, 2, CALLN, 1, 3, 9, ps(6, 9),
         k(4, 2024), k(5, 2), k(6, 29), k(7, 15), k(10, 4), k(11, 5), NEWN, 1, 20, 4, 4, 5, 6, 7, 10, 11,
         cr(6, 1, 7), cr(1, 1, 8), cr(3, 1, 9), cr(5, 1, 10), cr(9, 1, 11), cr(2, 1, 12), NEWN, 2, 20, 8, 4, 5, 6, cr(5, 2, 13),
         NEWN, 1, 20, 7, cr(6, 1, 16),
         k(4, 12345), NEWN, 1, 21, 4, 4, NEWN, 2, 21, 4, 4, cr(3, 1, 17), cr(3, 2, 18), k(6, 10), CALLN, 1, 1, 6, 4, ps(19, 4),
         NEWN, 3, 21, 2, CALLN, 1, 3, 6, 4, ps(20, 4)));
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] digest = md5.digest(text.getBytes("UTF-8"));
      // The script zeroed byte 0 of its copy (94), after which the copy no longer matches.
      assertEquals(94, digest[0]);
      digest[0] = 0;
      // Array statics hold an index into arrayData; static 6 holds the digest of the empty string.
      assertArrayEquals(c(b(1, 2, 3), digest, md5.digest(new byte[0])), c(e.arrayData[st(e, 0)[0]],
         e.arrayData[st(e, 2)[0]], e.arrayData[st(e, 6)[0]]));
      // Both script generators use seed 12345, so each returns the same first value as
      // java.util.Random(12345). The bounded call (static 19) continues on the first generator,
      // which explains the second nextInt here.
      Random r = new Random(12345);
      int first = r.nextInt();
      // Calendar field HOUR (10) is the 12-hour clock: 15 h reads as 3.
      assertArrayEquals(new int[]{-5, 1, 0, 0, 2024, 2, 29, 3, 4, 5, 0, Calendar.getInstance().get(Calendar.YEAR),
         first, first, (r.nextInt() & 0x7fffffff) % 10}, st(e, 1, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 16, 17, 18, 19));
      // Static 20 comes from a generator made without a seed, so only its range, 0 to 9, is
      // checked.
      int bounded = st(e, 20)[0];
      assertTrue(bounded >= 0 && bounded < 10);
   }
}
