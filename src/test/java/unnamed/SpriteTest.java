/*
 * Tests the sprite, rect, key-delivery and virtual-keypad behaviour of the emulated engine by
 * assembling small bytecode programs and running them. Each test builds a one-class program with
 * prog, starts it through Emu, and waits on static fields of class 1 that the program's handlers
 * write as counters or results. It then compares screen pixels or those statics with expected
 * values. The shared Program in p must be replaced at the start of each test, before any helper
 * that calls prog or p runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;


import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SpriteTest {
   /**
    * Shared by prog and the tests; each test assigns a new Program before building, so strings and
    * arrays it registers belong to that test's program only.
    */
   private static Program p;

   /** A new Rect in register r (r1 to r4 are used). */
   private static byte[] rect(int r, int x, int y, int w, int h) {
      return c(k(1, x, y, w, h), NEWN, r, 5, 2, 1, 2, 3, 4);
   }

   /** A new sprite in register s at the given bounds with colorKey rgb. */
   private static byte[] sprite(int s, int x, int y, int w, int h, int rgb) {
      // Builds the bounds in r20 with rect, so r1 to r4 and r20 are overwritten; the color goes
      // through r1 into field 2 of the new sprite.
      return c(rect(20, x, y, w, h), EXEC, 10, 2, 20, s, k(1, rgb), PUTN, s, 2, 1);
   }

   /** Registers handler slot on the event in field f of sprite s. */
   private static byte[] on(int s, int f, int slot) {
      // Overwrites r21 with the event object read from field f before calling on it.
      return c(GETN, 21, s, f, CALLN, 9, 21, 1, slot);
   }

   /** head, then a jump (op JZ/JNZ on reg) over skipped. */
   private static byte[] skip(byte[] head, int op, int reg, byte[] skipped) {
      // The offset counts from the start of the returned code: head, the 4-byte jump itself, then
      // skipped. For example, a 10-byte head and 6 skipped bytes give off 20, the first byte after
      // skipped; off is split into a high and a low part.
      int off = head.length + 4 + skipped.length;
      return c(head, op, off >> 8, off, reg, skipped);
   }

   private static byte[] loadc(int off, int r) {
      return b(LOADC, 0, off >> 8, off, r);
   }

   /** Class 1 with 26 statics: slot 0 the entry (which sets static 0 and runs the loop when loop is set), then handlers (args r1-r3). */
   private static byte[] prog(boolean loop, byte[] entry, byte[]... handlers) {
      // Thirty identical tags give one signature, used both for the entry and for every handler
      // slot.
      int[] tags = new int[30];
      java.util.Arrays.fill(tags, 1);
      int sig = p.sig(tags);
      Program.Cls cls = p.cls(0).statics(26);
      // The entry code runs first; only then does the loop suffix store 1 in static 0, so a set
      // static 0 means the entry has finished.
      cls.routine(0, sig, b(), c(entry, loop ? c(k(1, 1), PUTS, 1, 0, 1, EXEC, 10, 5, 1) : b(), RET));
      for (int i = 0; i < handlers.length; i++) {
         // Handler i lands in slot i + 1, matching the slot numbers passed to on; slot 0 stays the
         // entry.
         cls.routine(i + 1, sig, b(1, 2, 3), handlers[i]);
      }
      return p.build(new Program.Cls[]{cls}, 1, 0, p.sig(), b(), b());
   }

   /** Waits until the program has started (Emu.await reads its statics at once) and set static 0. */
   private static void ready(Engine e) throws Exception {
      // Polls for up to 500 rounds of 10 ms, about 5 seconds, until class 1 is loaded, so the
      // await below has statics to read.
      for (int i = 0; i < 500 && e.methodTable[1] == null; i++) {
         Thread.sleep(10);
      }
      Emu.await(e, 1, 0, 1);
   }

   private static int st(Engine e, int i) {
      return e.methodTable[1].staticFields[i];
   }

   /**
    * The 300 ms pause lets pending repaints reach the screen before the pixels are copied.
    */
   private static int[] settled() throws Exception {
      Thread.sleep(300);
      assertFalse(GameScreen.failed);
      return Emu.screen();
   }

   private static void rgb(int[] s, int x, int y, int rgb) {
      // Both colors are compared as hex strings, so a failure shows readable colors along with the
      // coordinates.
      assertEquals("pixel " + x + "," + y, Integer.toHexString(rgb), Integer.toHexString(Emu.pixel(s, x, y)));
   }

   @Test
   public void spritesPaintTheirRecordedDrawingInLayerOrderAndRepaintDirtyRegions() throws Exception {
      p = new Program();
      // A 4x2 red picture: packed image data with a palette and a stored-deflate IDAT of two rows.
      byte[] idat = b(0x78, 1, 1, 10, 0, 0xF5, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 1);
      byte[] img = c(0x24, 0, 4, 0, 2, 0, 0, 0, 3, 0xFF, 0, 0, 0, 0, 0, idat.length, idat);
      int imgAt = p.array(p.type(4, 0, 1), img.length, img);
      int text = p.string("WWW");
      byte[] fields = new byte[0];
      // Copies fields 1 to 8 of sprite H into statics 2 to 9, so field f is checked later at
      // static 1 + f.
      for (int f = 1; f <= 8; f++) {
         fields = c(fields, GETN, 1, 13, f, PUTS, 1, 1 + f, 1);
      }
      // A blue under all, B yellow raised to layer 1 over C green; statics 11 B, 12 A, 14 bitmap, 15 picture, 16 text.
      byte[] entry = c(sprite(10, 0, 0, 240, 304, 0xFF), on(10, 7, 1), on(10, 8, 2),
            sprite(11, 210, 210, 20, 20, 0xFFFF00), sprite(12, 220, 220, 20, 20, 0xFF00), k(1, 1), PUTN, 11, 3, 1,
            // H: hidden and opaque over B's area, with fields written and read back.
            sprite(13, 0, 0, 1, 1, 0x888888), rect(22, 200, 200, 40, 40), PUTN, 13, 4, 22, k(1, 0, 5), PUTN, 13, 1, 1,
            PUTN, 13, 6, 2, NEWN, 23, 13, 12, 13, PUTN, 13, 7, 23, fields, k(1, 7), CALLN, 1, 13, 1, GETN, 1, 13, 6,
            PUTS, 1, 17, 1, PUTS, 1, 10, 22, PUTS, 1, 18, 23, PUTS, 1, 11, 11, PUTS, 1, 12, 10,
            k(1, 10, 10, 0), NEWN, 23, 3, 3, 1, 2, 3, PUTS, 1, 14, 23,
            loadc(imgAt, 24), k(1, 1, 3), EXEC, 6, 6, 1, 2, 24, EXEC, 6, 2, 1, 25, UNBOX, 25, 25, 48, 18, GETN, 25, 25, 2,
            k(1, 0), AGET, 25, 25, 1, UNBOX, 25, 25, 48, 4, PUTS, 1, 15, 25, loadc(text, 26), PUTS, 1, 16, 26,
            NEWN, 21, 13, 12, 10, CALLN, 8, 21);
      // A's paint handler (sprite, buffer, clip): fillRect, drawRect, fillArc, drawArc, fillRegion, clip push/pop,
      // bitmap, picture (alpha 128, quarter turn) twice, string.
      byte[] paint = c(GETS, 4, 1, 1, INC, 4, PUTS, 1, 1, 4, k(4, 0xFF0000), CALLN, 3, 2, 4,
            k(4, 10, 10, 20, 20), CALLN, 1, 2, 4, 5, 6, 7, k(4, 40, 10, 20, 20), CALLN, 7, 2, 4, 5, 6, 7,
            k(4, 70, 10, 20, 20, 0, 360), CALLN, 5, 2, 4, 5, 6, 7, 8, 9,
            k(4, 100, 10, 20, 20, 0, 360), CALLN, 9, 2, 4, 5, 6, 7, 8, 9,
            k(4, 130, 10, 20, 20), NEWN, 10, 5, 2, 4, 5, 6, 7, k(4, 10, 10), CALLN, 11, 2, 4, 5, 10,
            k(4, 160, 10, 10, 10), CALLN, 12, 2, 4, 5, 6, 7, k(4, 160, 10, 20, 20), CALLN, 1, 2, 4, 5, 6, 7, CALLN, 19, 2,
            k(4, 160, 40, 5, 5), CALLN, 1, 2, 4, 5, 6, 7, GETS, 10, 1, 14, k(4, 190, 10, 20), CALLN, 8, 2, 10, 4, 5, 6,
            GETS, 10, 1, 15, k(4, 10, 60, 128, 1), CALLN, 17, 2, 10, 4, 5, 6, 7, k(4, 30), CALLN, 17, 2, 10, 4, 5, 6, 7,
            GETS, 10, 1, 16, k(11, 0), k(4, 60, 60, 20), CALLN, 10, 2, 10, 11, 4, 5, 6, RET);
      // Key 1: remove B, turn A cyan and repaint two far regions; key 2: turn A white, repaint two near ones.
      byte[] head = c(GETS, 4, 1, 13, INC, 4, PUTS, 1, 13, 4, k(5, 2), EQ, 6, 4, 5);
      // The head increments the key count in static 13 and sets r6 when it equals 2. JNZ therefore
      // runs the first block only on the first key, and that block ends with its own RET.
      byte[] key = skip(head, JNZ, 6, c(GETS, 7, 1, 11, EXEC, 10, 7, 7, GETS, 7, 1, 12, k(5, 0xFFFF), PUTN, 7, 2, 5,
            NEWN, 8, 13, 12, 7, rect(9, 230, 290, 100, 100), PUTN, 8, 1, 9, CALLN, 8, 8,
            NEWN, 8, 13, 12, 7, rect(9, 0, 200, 10, 10), PUTN, 8, 1, 9, CALLN, 8, 8, RET));
      // Reached only on the second key, after the jump over the first block.
      key = c(key, GETS, 7, 1, 12, k(5, 0xFFFFFF), PUTN, 7, 2, 5,
            NEWN, 8, 13, 12, 7, rect(9, 100, 100, 10, 10), PUTN, 8, 1, 9, CALLN, 8, 8,
            NEWN, 8, 13, 12, 7, rect(9, 105, 105, 10, 10), PUTN, 8, 1, 9, CALLN, 8, 8, RET);
      Engine e = Emu.start(prog(true, entry, paint, key));
      ready(e);
      // Static 1 is the paint counter kept by A's paint handler, so this waits for the first
      // paint.
      Emu.await(e, 1, 1, 1);
      int[] s = settled();
      assertFalse(GameScreen.failed);
      rgb(s, 15, 15, 0xFF0000);
      rgb(s, 40, 15, 0xFF0000);
      rgb(s, 50, 20, 0xFF);
      rgb(s, 80, 20, 0xFF0000);
      rgb(s, 71, 11, 0xFF);
      rgb(s, 100, 20, 0xFF0000);
      rgb(s, 110, 20, 0xFF);
      rgb(s, 140, 20, 0xFF0000);
      rgb(s, 130, 10, 0xFF);
      rgb(s, 165, 15, 0xFF0000);
      rgb(s, 175, 15, 0xFF);
      rgb(s, 162, 42, 0xFF0000);
      rgb(s, 195, 15, 0xFFFFFF);
      // The picture, turned a quarter (the emulator's drawRGB does not blend alpha), twice: 2 by 4.
      for (int x = 10; x <= 30; x += 20) {
         // The 4 by 2 picture turned a quarter is 2 wide and 4 tall, so x + 1 is inside it and x +
         // 3 is past its width; it is drawn at x 10 and again at x 30.
         rgb(s, x + 1, 63, 0xFF0000);
         rgb(s, x + 3, 61, 0xFF);
      }
      // Counts pixels in the 40 by 20 box at 60,60 that differ from A's blue background; the text
      // "WWW" must change more than 20 of them.
      int ink = 0;
      for (int y = 60; y < 80; y++) {
         for (int x = 60; x < 100; x++) {
            ink += Emu.pixel(s, x, y) != 0xFF ? 1 : 0;
         }
      }
      assertTrue(ink > 20);
      rgb(s, 212, 212, 0xFFFF00);
      rgb(s, 225, 225, 0xFFFF00);
      rgb(s, 235, 235, 0xFF00);
      rgb(s, 205, 205, 0xFF);
      // Field 1 reads 0 as written, field 2 holds the sprite color, field 4 the rect stored in
      // static 10, field 6 the 5 written, and field 7 the object stored in static 18.
      int[] read = {0, 0x888888, 0, st(e, 10), 0, 5, st(e, 18), 0};
      for (int f = 1; f <= 8; f++) {
         if (f != 5 && f != 8) {
            assertEquals("field " + f, read[f - 1], st(e, 1 + f));
         }
      }
      // Fields 5 and 8 are excluded above and checked here by type instead.
      assertTrue(e.refs[st(e, 6)] instanceof DrawBuffer);
      assertTrue(e.refs[st(e, 9)] instanceof InputMessage);
      // Static 17 read field 6 after the call with 7, while static 7 captured it as 5 before that
      // call.
      assertEquals(7, st(e, 17));
      // Key 49 is the first key, so the first block runs: B is removed, A turns cyan, and the
      // regions at 230,290 and 0,200 are repainted.
      GameScreen.instance.keyPressed(49);
      Emu.await(e, 1, 13, 1);
      s = settled();
      rgb(s, 212, 212, 0xFFFF);
      rgb(s, 225, 225, 0xFF00);
      rgb(s, 235, 295, 0xFFFF);
      rgb(s, 5, 205, 0xFFFF);
      // 120,150 lies in neither repainted region, so it keeps A's old blue.
      rgb(s, 120, 150, 0xFF);
      GameScreen.instance.keyPressed(49);
      Emu.await(e, 1, 13, 2);
      s = settled();
      // 112,102 lies in neither 10 by 10 region, yet the test expects white: the two are repainted
      // as their bounding box, 100 to 115 on each axis. 117,117 lies outside that box and stays
      // blue.
      rgb(s, 102, 102, 0xFFFFFF);
      rgb(s, 112, 102, 0xFFFFFF);
      rgb(s, 117, 117, 0xFF);
      assertFalse(GameScreen.failed);
      Emu.close();
   }

   @Test
   public void removingTheLastSpriteRepaintsWithoutFailing() throws Exception {
      p = new Program();
      // The sprite is removed right after it is created, so the first repaint has no sprites left.
      Engine e = Emu.start(prog(true, c(sprite(10, 0, 0, 10, 10, 0xFF), EXEC, 10, 7, 10)));
      ready(e);
      settled();
      Emu.close();
   }

   @Test
   public void repaintsReleaseTheirCachedAreaAndARemovedSpriteClearsWhereItIsNow() throws Exception {
      p = new Program();
      // A, blue and full-screen, repaints itself 300 times (static 3); B, red, gets new bounds and
      // is removed on a key.
      byte[] entry = c(sprite(10, 0, 0, 240, 304, 0xFF), on(10, 7, 1), on(10, 8, 2), sprite(11, 0, 0, 10, 10, 0xFF0000),
            rect(22, 100, 100, 10, 10), PUTN, 11, 4, 22, PUTS, 1, 1, 11, NEWN, 21, 13, 12, 10, PUTS, 1, 2, 21, CALLN, 8, 21);
      // Each paint raises static 3 and, while it is below 300, asks for another repaint through
      // the request object kept in static 2; JZ skips that request once the count reaches 300.
      byte[] paint = c(skip(c(GETS, 4, 1, 3, INC, 4, PUTS, 1, 3, 4, k(5, 300), LT, 6, 4, 5), JZ, 6, b(GETS, 7, 1, 2, CALLN, 8, 7)), RET);
      // The key handler removes B (static 1) and then copies it into static 4, so static 4 equals
      // static 1 only after the removal has run.
      Engine e = Emu.start(prog(true, entry, paint, c(GETS, 7, 1, 1, EXEC, 10, 7, 7, PUTS, 1, 4, 7, RET)));
      ready(e);
      Emu.await(e, 1, 3, 300);
      // Three hundred repaint requests must not grow the reference heap to 128 cells or more.
      assertTrue(e.heap.capacity + " ref cells", e.heap.capacity < 128);
      // B was moved to 100,100, so its red shows there rather than at its starting bounds.
      rgb(settled(), 105, 105, 0xFF0000);
      GameScreen.instance.keyPressed(49);
      Emu.await(e, 1, 4, st(e, 1));
      rgb(settled(), 105, 105, 0xFF);
      Emu.close();
   }

   @Test
   public void keysReachTheFocusedSpriteOrEveryVisibleOneFromTheTop() throws Exception {
      p = new Program();
      byte[] entry = b();
      byte[][] handlers = new byte[3][];
      for (int i = 1; i <= 3; i++) {
         entry = c(entry, sprite(10 + i, 0, 0, 10, 10, 0xFF), on(10 + i, 8, i));
         // Each handler appends its own digit to static 7 (times 10 plus i), so the order of calls
         // can be read from the digits. Its three arguments go to statics 2 to 4, and handler 1
         // also passes static 10 to SYSSET.
         handlers[i - 1] = c(GETS, 4, 1, 7, k(5, 10), MUL, 4, 4, 5, k(5, i), ADD, 4, 4, 5, PUTS, 1, 7, 4,
               PUTS, 1, 2, 1, PUTS, 1, 3, 2, PUTS, 1, 4, 3, i == 1 ? b(GETS, 6, 1, 10, SYSSET, 10, 3, 6) : b(), RET);
      }
      // Field 1 of the third sprite is set to 0, and static 10 holds the first sprite for handler
      // 1.
      Engine e = Emu.start(prog(true, c(entry, k(1, 0), PUTN, 13, 1, 1, PUTS, 1, 10, 11), handlers));
      ready(e);
      Thread.sleep(150);
      GameScreen.instance.keyPressed(49);
      // 21 means the second sprite got key 49 before the first, and the third sprite got nothing.
      Emu.await(e, 1, 7, 21);
      assertEquals(49, st(e, 2));
      assertEquals(0, st(e, 3));
      assertEquals(0, st(e, 4));
      Thread.sleep(150);
      GameScreen.instance.keyRepeated(49);
      GameScreen.instance.keyPressed(50);
      // From here only handler 1 adds digits, 21 becoming 211.
      Emu.await(e, 1, 7, 211);
      assertEquals(1, st(e, 3));
      assertEquals(1, st(e, 4));
      Thread.sleep(150);
      GameScreen.instance.keyPressed(51);
      Emu.await(e, 1, 2, 51);
      Thread.sleep(100);
      // The final 2111 shows key 51 added one digit, so the repeat and key 50 together added only
      // one.
      assertEquals(2111, st(e, 7));
      assertEquals(0, st(e, 3));
      assertEquals(0, st(e, 4));
      assertFalse(GameScreen.failed);
      Emu.close();
   }

   @Test
   public void theVirtualKeypadMovesItsSelectionAndSendsTheSelectedKey() throws Exception {
      String layout = "2|3|1|4|2|0,0,10,10,49|10,0,10,10,50|0,10,10,10,51|10,10,10,10,52|";
      Emu.resource("cfg", c(1, 12, 3, layout.length(), 0, layout.getBytes()));
      Emu.resource("virtual_keypad.png", Emu.red(20, 20));
      try {
         p = new Program();
         // Stores the key from r1 in static 2 and counts deliveries in static 3. EXEC 9 14 runs
         // only when the key is 35, since JZ skips it otherwise.
         byte[] head = c(PUTS, 1, 2, 1, GETS, 4, 1, 3, INC, 4, PUTS, 1, 3, 4, k(5, 35), EQ, 6, 1, 5);
         // A full-screen paint of a green sprite and a small one over it.
         Engine e = Emu.start(prog(true, c(k(1, 20, 30), EXEC, 9, 10, 1, 2, sprite(11, 0, 0, 240, 304, 0xFF00),
               sprite(10, 0, 0, 10, 10, 0xFF), on(10, 8, 1), NEWN, 21, 13, 12, 11, CALLN, 8, 21),
               c(skip(head, JZ, 6, b(EXEC, 9, 14)), RET)));
         ready(e);
         // The keypad and its selection are drawn whole over the sprites.
         int[] s = settled();
         rgb(s, 21, 31, 0xFF0000);
         assertTrue(Emu.pixel(s, 44, 55) != 0xFF00);
         GameScreen g = GameScreen.instance;
         assertTrue(g.keypadVisible);
         assertEquals(20, g.keypadX);
         assertEquals(30, g.keypadY);
         // Arrows move (right, down by 2, wrapping right, wrapping left, up by 2); fire and others are sent on.
         int[] keys = {-4, -5, 50, -2, -5, 52, -4, -5, 49, -3, -1, -5, 50, 35, 35, -4, -4};
         // Arrow codes -4 to -1 sent while the keypad is visible only move the selection. Any
         // other code is sent and followed by the value expected in static 2. From 49, right gives
         // 50, down by 2 gives 52, right wraps to 49, left wraps to 52, and up by 2 gives 50.
         for (int i = 0, n = 0; i < keys.length; i++) {
            if (keys[i] > -5 && keys[i] < 0 && g.keypadVisible) {
               g.keyPressed(keys[i]);
            } else {
               Thread.sleep(120);
               g.keyPressed(keys[i]);
               Emu.await(e, 1, 3, ++n);
               assertEquals(keys[++i], st(e, 2));
               // The fifth delivery is 35, whose handler hides the keypad, so the last -4 is sent
               // on directly.
               assertEquals(n < 5, g.keypadVisible);
            }
         }
         settled();
         Emu.close();
      } finally {
         // The resources are cleared even when an assertion fails, so later tests start without
         // them.
         Emu.resource("cfg", null);
         Emu.resource("virtual_keypad.png", null);
      }
   }

   /** Rect r20 as text into static i. */
   private static byte[] show(int i) {
      // Overwrites r5 with the text.
      return c(CALLN, 10, 20, 5, PUTS, 1, i, 5);
   }

   /** Rect r20 and r21 set to the two rectangles. */
   private static byte[] set2(int... v) {
      // Uses r1 to r8 for the eight values.
      return c(k(1, v), CALLN, 15, 20, 1, 2, 3, 4, CALLN, 15, 21, 5, 6, 7, 8);
   }

   @Test
   public void rectMethodsFieldsAndTests() throws Exception {
      p = new Program();
      byte[] code = c(rect(20, 1, 2, 30, 40), NEWN, 21, 5, 11, 20, GETN, 5, 20, 1, PUTS, 1, 0, 5, GETN, 5, 20, 2, PUTS, 1, 1, 5,
            GETN, 5, 20, 3, PUTS, 1, 2, 5, GETN, 5, 20, 4, PUTS, 1, 3, 5,
            k(1, 5, 6, 70, 80), PUTN, 20, 1, 1, PUTN, 20, 2, 2, PUTN, 20, 3, 3, PUTN, 20, 4, 4, show(4),
            CALLN, 5, 20, 21, 5, PUTS, 1, 5, 5, CALLN, 12, 20, 21, CALLN, 5, 20, 21, 5, PUTS, 1, 6, 5,
            k(1, 3, -1), CALLN, 4, 20, 1, 2, show(7), k(1, 2, -50), CALLN, 6, 20, 1, 2, show(8), CALLN, 3, 20, 5, PUTS, 1, 9, 5,
            k(1, 0, 0, 10, 10, 10, 10, 11, 5), CALLN, 15, 20, 1, 2, 3, 4, CALLN, 8, 20, 5, 6, 9, PUTS, 1, 10, 9,
            CALLN, 8, 20, 7, 8, 9, PUTS, 1, 11, 9, k(1, 7, 8, 1, -2), CALLN, 9, 20, 1, 2, CALLN, 14, 20, 3, 4, show(12),
            set2(0, 0, 10, 10, 0, 0, 100, 50), k(1, 0, 1), CALLN, 16, 20, 21, 1, CALLN, 1, 20, 21, 2, show(13),
            CALLN, 7, 20, 21, 2, show(14), CALLN, 7, 20, 21, 1, show(15),
            EXEC, 5, 1, 20, 21, 5, PUTS, 1, 16, 5, EXEC, 5, 2, 20, 21, 5, PUTS, 1, 17, 5, EXEC, 5, 2, 21, 20, 5, PUTS, 1, 18, 5,
            set2(90, 40, 20, 20, 0, 0, 100, 50), CALLN, 17, 20, 21, show(19), set2(90, 40, 20, 20, 0, 0, 100, 50),
            CALLN, 13, 20, 21, show(20), set2(200, 200, 5, 5, 0, 0, 100, 50), CALLN, 13, 20, 21, show(21),
            EXEC, 5, 1, 20, 21, 5, PUTS, 1, 22, 5, set2(0, 0, 10, 10, 10, 0, 10, 10), EXEC, 5, 1, 20, 21, 5, PUTS, 1, 23, 5,
            set2(0, 0, 0, 5, 3, 4, 5, 6), CALLN, 17, 20, 21, show(24), set2(3, 4, 5, 6, 0, 0, -1, 5), CALLN, 17, 20, 21, show(25));
      Engine e = Emu.run(prog(false, code));
      assertFalse(GameScreen.failed);
      // A value of 0 or more is compared as a number; each -1 takes the next entry of texts, read
      // as the key of the Link the static points to. For example, [0,0,10,10] contains the point
      // 10,10 (static 10 is 1) but not 11,5 (static 11 is 0). [1,2,3,40] grown by 2 and -50 gives
      // [1,2,5,-10]. Joining [90,40,20,20] with [0,0,100,50] gives [0,0,110,60], because 90 + 20
      // is 110 and 40 + 20 is 60. Clipping it gives [90,40,10,10], while a disjoint rect and a
      // rect of width 0 or -1 leave the other one as it was.
      int[] ints = {1, 2, 30, 40, -1, 0, 1, -1, -1, 1, 1, 0, -1, -1, -1, -1, 1, 1, 0, -1, -1, -1, 0, 0, -1, -1};
      String[] texts = {"[5,6,70,80]", "[1,2,3,40]", "[1,2,5,-10]", "[8,6,10,10]", "[45,40,10,10]", "[90,40,10,10]",
            "[45,20,10,10]", "[0,0,110,60]", "[90,40,10,10]", "[200,200,5,5]", "[3,4,5,6]", "[3,4,5,6]"};
      for (int i = 0, t = 0; i < ints.length; i++) {
         int v = st(e, i);
         assertEquals("static " + i, ints[i] >= 0 ? String.valueOf(ints[i]) : texts[t++], ints[i] >= 0 ? String.valueOf(v) : ((Link) e.refs[v]).key());
      }
   }
}
