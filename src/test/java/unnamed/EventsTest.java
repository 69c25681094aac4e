package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.garsazo.dotama.bootstrap.AEEMidlet;

/** Script events, timers, the loop's lifecycle and the system values, run through the loop. */
@RunWith(EmulatorRunner.class)
public class EventsTest {
   // Registers 1-8 hold native objects, 9-15 ints, 16 an array.
   private static final int[] TAGS = {48, 48, 48, 48, 48, 48, 48, 48, 1, 1, 1, 1, 1, 1, 1, 64};

   /** Static f = f * m + register r. */
   private static byte[] acc(int f, int m, int r) {
      // Overwrites registers 14 and 15, so callers keep their own values elsewhere.
      return c(GETS, 14, 1, f, k(15, m), MUL, 14, 14, 15, ADD, 14, 14, r, PUTS, 1, f, 14);
   }

   /** Static f = f * 10 + id. */
   private static byte[] log(int f, int id) {
      // Each call appends one decimal digit, so 3125 reads as ids 3, 1, 2, 5 in the order they
      // ran.
      return c(k(13, id), acc(f, 10, 13));
   }

   private static byte[] screen(int n) {
      return c(k(9, n), EXEC, 10, 3, 9);
   }

   /** A new timer in register 1 (the plain constructor when kind < 0), its element in 2. */
   private static byte[] timer(int kind, int repeating, int... handlers) {
      byte[] code = kind < 0 ? b(NEWN, 1, 15, 11) : c(k(9, kind), k(10, repeating), NEWN, 1, 15, 10, 9, 10);
      code = c(code, GETN, 2, 1, 1);
      for (int h : handlers) {
         code = c(code, CALLN, 9, 2, 1, h);
      }
      return code;
   }

   /** Class 1: entry code in slot 0, handlers (argument in register 1) in slots 1, 2... */
   private static Program.Cls main(Program p, int statics, byte[] entry, byte[]... handlers) {
      int s = p.sig(TAGS);
      // Every routine shares the TAGS signature; handlers receive their argument in register 1.
      Program.Cls m = p.cls(0).statics(statics).routine(0, s, b(), c(entry, RET));
      for (int i = 0; i < handlers.length; i++) {
         m.routine(i + 1, s, b(1), c(handlers[i], RET));
      }
      return m;
   }

   /** The statics of class 1, once the program's classes are decoded. */
   private static int[] statics(Engine e) throws Exception {
      // Emu.start runs the program alongside this thread, so this polls up to 500 × 10 ms, or 5 s,
      // for class 1 to appear.
      for (int i = 0; i < 500 && e.methodTable[1] == null; i++) {
         Thread.sleep(10);
      }
      return e.methodTable[1].staticFields;
   }

   private static String of(int[] st, int... fields) {
      String s = "";
      for (int f : fields) {
         s += (s.length() > 0 ? " " : "") + st[f];
      }
      return s;
   }

   private static byte[] build(Program p, Program.Cls... cls) {
      return p.build(cls, 1, 0, p.sig(1), b(), b());
   }

   private static Engine run(Program p, Program.Cls... cls) throws Exception {
      Engine e = Emu.run(build(p, cls));
      // Fails at once if the program crashed.
      assertTrue(!GameScreen.failed);
      return e;
   }

   @Test
   public void loopDispatchesActiveScreenMessagesAndElementMethodsWork() throws Exception {
      Program p = new Program();
      // Statics: 0 log, 1 receiver seen by the instance handler, 2 the object, 3 register 0 of
      // the static handler, 4 counter, 5 after the loop, 6 counter before the loop, 7 system codes.
      byte[] entry = c(NEWOBJ, 0, 2, 0, PUTS, 1, 2, 0, k(9, -1), PUTS, 1, 3, 9,
            NEWN, 1, 11, 7, CALLN, 9, 1, 1, 5, CALLN, 3, 1, CALLN, 5, 1, CALLN, 3, 1, CALLN, 4, 1, CALLN, 3, 1,
            CALLN, 9, 1, 1, 6, CALLN, 3, 1, CALLN, 10, 1, CALLN, 3, 1, CALLN, 1, 1, CALLN, 3, 1,
            NEWN, 1, 11, 7, CALLN, 9, 1, 1, 5, CALLN, 5, 1, CALLN, 8, 1, CALLN, 4, 1, GETS, 9, 1, 4, PUTS, 1, 6, 9,
            NEWN, 2, 11, 7, CALLN, 6, 2, 0, 1, CALLN, 9, 2, 1, 1, screen(2), NEWN, 3, 11, 7, CALLN, 9, 3, 1, 3,
            screen(1), NEWN, 4, 11, 7, CALLN, 9, 4, 1, 2,
            NEWN, 6, 11, 7, CALLN, 9, 6, 1, 6, CALLN, 8, 6, CALLN, 8, 6, CALLN, 11, 6, CALLN, 8, 2, CALLN, 8, 3, CALLN, 8, 4,
            SYSGET, 5, 10, 0, CALLN, 9, 5, 1, 7, EXEC, 10, 5, 9, k(9, 1), PUTS, 1, 5, 9);
      Program.Cls m = main(p, 8, entry,
            c(log(0, 2), PUTS, 1, 3, 0, screen(2), NEWN, 1, 11, 7, CALLN, 9, 1, 1, 4, CALLN, 8, 1),
            c(log(0, 3), k(9, 2), EXEC, 10, 4, 9, screen(0)), log(0, 4), c(log(0, 5), EXEC, 10, 1),
            c(k(9, 1), acc(4, 1, 9)), c(k(9, 10), acc(4, 1, 9)), acc(7, 10, 1));
      int s = p.sig(TAGS);
      Program.Cls obj = p.cls(0).handler(0, s, b(), b(RET)).handler(1, s, b(), c(log(0, 1), PUTS, 1, 1, 0, RET));
      int[] st = run(p, m, obj).methodTable[1].staticFields;
      // fire, disable, enable, a second handler, remove (the last), clear: 1 + 0 + 1 + 11 + 1 + 0;
      // the disabled element's post queues nothing, and an element posted twice then cancelled
      // runs nothing.
      assertEquals(14, st[6]);
      assertEquals(14, st[4]);
      // Screen 1's B first (A and D wait), then A's instance and static handlers; B dropped
      // screen 2's D, so A's E on screen 2 ends the loop.
      assertEquals(3125, st[0]);
      assertEquals(st[2], st[1]);
      assertEquals(0, st[3]);
      assertEquals(1, st[5]);
      assertEquals(3, st[7]);
   }

   @Test
   public void timersFireInDeadlineOrderAndObeyTheirMethods() throws Exception {
      Program p = new Program();
      p.type(48, 15, 1);
      // Statics: 0 log of period/10 (base 16), 1-2 repeats, 3-5 timers the 20 ms handler restarts,
      // 6 a screen 5 timer's element, 7 findTimers(9), 8-9 the kind 9 timers, 10-20 getters.
      byte[] entry = c(timer(9, 0, 1, 4), PUTS, 1, 8, 1, k(9, 150), CALLN, 1, 1, 9,
            timer(-1, 0, 1, 3), k(9, 20), CALLN, 1, 1, 9, CALLN, 6, 1, 9, PUTS, 1, 14, 9,
            timer(9, 1, 1), PUTS, 1, 9, 1, CALLN, 6, 1, 9, PUTS, 1, 15, 9, k(9, 40), CALLN, 1, 1, 9,
            timer(-1, 0, 2), k(9, 30), k(10, 1), CALLN, 3, 1, 9, 10, CALLN, 6, 1, 9, PUTS, 1, 10, 9,
            CALLN, 8, 1, 9, PUTS, 1, 11, 9, CALLN, 5, 1, 9, PUTS, 1, 12, 9, CALLN, 12, 1, 9, PUTS, 1, 13, 9,
            timer(-1, 0, 1), PUTS, 1, 3, 1, k(9, 60), CALLN, 1, 1, 9, CALLN, 9, 1, CALLN, 13, 1, 9, PUTS, 1, 16, 9,
            CALLN, 12, 1, 9, PUTS, 1, 17, 9,
            timer(-1, 0, 1), PUTS, 1, 4, 1, k(9, 35), CALLN, 1, 1, 9, CALLN, 7, 1, CALLN, 12, 1, 9, PUTS, 1, 19, 9,
            CALLN, 13, 1, 9, PUTS, 1, 20, 9,
            timer(-1, 0, 1), PUTS, 1, 5, 1, k(9, 70), CALLN, 1, 1, 9,
            timer(-1, 0, 1), k(9, 100), CALLN, 1, 1, 9, CALLN, 2, 1,
            screen(5), timer(-1, 0, 1), PUTS, 1, 6, 2, k(9, 10), CALLN, 1, 1, 9, screen(0),
            k(9, 9), EXEC, 10, 6, 9, 16, PUTS, 1, 7, 16, EXEC, 10, 5, 9);
      // repeat counts runs in static 1 and sets register 11 once the count reaches 3. The JZ
      // target, repeat.length + 7, lies past the 4-byte JZ and the 3-byte CALLN 7, 1, so that call
      // runs only on the third repeat.
      byte[] repeat = c(GETS, 9, 1, 1, INC, 9, PUTS, 1, 1, 9, k(10, 3), EQ, 11, 9, 10);
      Program.Cls m = main(p, 21, entry,
            c(CALLN, 8, 1, 9, k(10, 10), DIV, 9, 9, 10, acc(0, 16, 9)),
            c(repeat, JZ, 0, repeat.length + 7, 11, CALLN, 7, 1),
            c(GETS, 1, 1, 3, CALLN, 14, 1, GETS, 1, 1, 4, CALLN, 4, 1, GETS, 1, 1, 5, CALLN, 4, 1, GETS, 1, 1, 9,
                  CALLN, 13, 1, 9, PUTS, 1, 18, 9),
            c(GETS, 9, 1, 1, PUTS, 1, 2, 9, GETS, 2, 1, 6, CALLN, 11, 2, screen(5), NEWN, 2, 11, 7,
                  CALLN, 9, 2, 1, 5, CALLN, 8, 2),
            b(EXEC, 10, 1));
      Engine e = run(p, m);
      int[] st = e.methodTable[1].staticFields;
      // 20 ms; 40; at 20 the stopped 35 ms timer restarted, the paused 60 ms one resumed and the
      // 70 ms one restarted; 150. Not the cancelled 100 ms timer, nor the 10 ms one's message,
      // waiting for screen 5 and cancelled at 150.
      assertEquals(0x24367F, st[0]);
      // Repeats; isRepeating of a one-shot, of new (9, true); of the 30 ms repeating timer
      // isRepeating, getPeriod, getDelay, isRunning; paused isRunning; stopped isRunning, getRemaining.
      assertEquals("3 3 0 1 1 30 30 1 0 0 0", of(st, 1, 2, 14, 15, 10, 11, 12, 13, 17, 19, 20));
      // getRemaining of the paused 60 ms timer and of the 40 ms timer seen at 20 ms.
      assertTrue(st[16] + "", st[16] > 50 && st[16] <= 60);
      assertTrue(st[18] + "", st[18] > 5 && st[18] < 35);
      int[] found = (int[]) e.arrayData[st[7]];
      assertEquals(2, found.length);
      assertEquals(st[8] + st[9], found[0] + found[1]);
      assertTrue(found[0] == st[8] || found[0] == st[9]);
   }

   @Test
   public void pauseResumeAndCloseReachTheSystemEventAndPausedTimeDoesNotCount() throws Exception {
      Program p = new Program();
      // Statics: 0 system codes, 1 codes seen when E ran, 2 timer fired, 3 E, 4 ready.
      Program.Cls m = main(p, 5, c(EXEC, 0x17, 3, NEWN, 1, 11, 7, PUTS, 1, 3, 1, CALLN, 9, 1, 1, 2, CALLN, 8, 1,
            SYSGET, 2, 10, 0, CALLN, 9, 2, 1, 1, timer(-1, 0, 3), k(9, 450), CALLN, 1, 1, 9,
            k(9, 1), PUTS, 1, 4, 9, EXEC, 10, 5, 9),
            c(acc(0, 10, 1), GETS, 1, 1, 3, CALLN, 8, 1), b(GETS, 9, 1, 0, PUTS, 1, 1, 9), c(k(9, 1), PUTS, 1, 2, 9));
      Engine e = Emu.start(build(p, m));
      try {
         int[] st = statics(e);
         Emu.await(e, 1, 4, 1);
         // After 300 ms, about 150 ms remain on the 450 ms timer; the pause must keep that
         // remainder from counting.
         Thread.sleep(300);
         GameScreen.instance.hideNotify();
         Emu.await(e, 1, 0, 1);
         Thread.sleep(300);
         // Paused: E, posted by the pause handler, waits; the 450 ms timer is not due; the clock stops.
         assertEquals(0, st[1]);
         assertEquals(0, st[2]);
         assertTrue(Clock.pauseDepth < 0);
         long resumed = System.currentTimeMillis();
         GameScreen.instance.showNotify();
         Emu.await(e, 1, 2, 1);
         long late = System.currentTimeMillis() - resumed;
         // Handler 1 appends each system code as a decimal digit. 12 means codes 1 and 2 arrived
         // before E ran, and closing adds 3, making 123.
         assertEquals(12, st[1]);
         // About 140 ms were left at the pause (E ran at the start, long before it).
         assertTrue(late + " ms", late > 80 && late < 300);
         Emu.close();
         assertEquals(123, st[0]);
         assertNull(AEEMidlet.instance);
         assertNull(GameScreen.instance);
      } finally {
         Emu.close();
      }
   }

   @Test
   public void idleTimerResetsTheClockAndGcTimerCompactsTheHeap() throws Exception {
      Program p = new Program();
      int bytes = p.type(4, 0, 1);
      int clip = p.array(bytes, 4, b(1, 2, 3, 4));
      // Statics: 0 clip phase at the start, 1 at 700 ms, 3 the clip.
      Program.Cls m = main(p, 4, c(LOADC, 0, clip >> 8, clip, 16, k(9, 4), NEWN, 1, 7, 2, 16, 9, PUTS, 1, 3, 1,
            k(9, 0), k(10, 1), EXEC, 0x17, 2, 1, 9, 10, EXEC, 0x17, 3, k(9, 1), EXEC, 0x17, 4, 9,
            EXEC, 0x17, 9, 1, 9, PUTS, 1, 0, 9, timer(-1, 0, 1), k(9, 700), CALLN, 1, 1, 9,
            EXEC, 10, 5, 9),
            b(GETS, 2, 1, 3, EXEC, 0x17, 9, 2, 9, PUTS, 1, 1, 9));
      long start = System.currentTimeMillis();
      Engine e = Emu.start(build(p, m));
      try {
         int[] st = statics(e);
         Emu.await(e, 1, 1, 100);
         assertEquals(105, st[0]);
         // A timer message the loop has released stays in its slot until the 2 s compaction.
         HandlePool heap = e.heap;
         int h = 1;
         while (!(heap.refCells[h].level == -1 && heap.refData[h] instanceof Element)) {
            h++;
         }
         Object released = heap.refData[h];
         // Sleeps until 1.4 s after the start, before the 2 s compaction, then polls up to 200 ×
         // 10 ms for the slot to change.
         Thread.sleep(1400 - (System.currentTimeMillis() - start));
         assertSame(released, heap.refData[h]);
         for (int i = 0; i < 200 && heap.refData[h] == released; i++) {
            Thread.sleep(10);
         }
         assertNotSame(released, heap.refData[h]);
      } finally {
         Emu.close();
      }
   }

   private static byte[] get(int group, int selector, int field) {
      return b(SYSGET, 13, group, selector, PUTS, 1, field, 13);
   }

   private static byte[] set(int group, int selector, int value) {
      return c(k(9, value), SYSSET, group, selector, 9);
   }

   private static byte[] flags(int field) {
      return c(get(9, 7, field), get(9, 10, field + 1), get(9, 13, field + 2));
   }

   @Test
   public void systemValuesReadAndWriteTheirStateAndTheStripShowsThem() throws Exception {
      Program p = new Program();
      int text = p.string("Hello");
      byte[] pre = c(set(9, 5, 0x3366CC), get(9, 5, 0), set(9, 7, 0), flags(1), set(9, 7, 1), set(9, 10, 0), flags(4),
            set(9, 10, 1), set(9, 13, 0), flags(7),
            LOADC, 0, text >> 8, text, 1, PUTS, 1, 11, 1, SYSSET, 9, 8, 1, get(9, 8, 10),
            k(9, 20), k(10, 100), k(11, 200), k(12, 40), NEWN, 2, 5, 2, 9, 10, 11, 12, PUTS, 1, 13, 2,
            SYSSET, 9, 14, 2, get(9, 14, 12), k(9, 1), PUTS, 1, 24, 9);
      // Waits until the test has put a font's handle into static 15.
      Program.Cls m = main(p, 25, c(pre, GETS, 3, 1, 15, JZ, 0, pre.length, 3, SYSSET, 9, 11, 3, get(9, 11, 14),
            set(9, 11, 0), get(9, 11, 16),
            SYSGET, 4, 10, 0, PUTS, 1, 17, 4, set(10, 0, 0), get(10, 0, 18), SYSSET, 10, 0, 4,
            SYSSET, 10, 1, 1, get(10, 1, 19),
            SYSGET, 5, 10, 2, PUTS, 1, 20, 5, set(10, 2, 0), get(10, 2, 21), SYSSET, 10, 2, 5,
            EXEC, 10, 2, 2, 6, PUTS, 1, 23, 6, SYSSET, 10, 3, 6, get(10, 3, 22),
            k(9, 2), PUTS, 1, 24, 9, EXEC, 10, 5, 9));
      Engine e = Emu.start(build(p, m));
      try {
         int[] st = statics(e);
         // Static 24 marks the phases: 1 once the first block is done, 2 at the end.
         Emu.await(e, 1, 24, 1);
         // The entry's JZ jumps back to offset pre.length, its own GETS of static 15, so it spins
         // until this nonzero handle appears.
         st[15] = new TextLayout(null, new char[0], new byte[0][], (byte) 8).handle;
         Emu.await(e, 1, 24, 2);
         Object[] refs = e.heap.refData;
         assertEquals(0x3366CC, st[0]);
         assertEquals(0x3366CC, Utils.backgroundColor);
         assertEquals("0 1 1 1 0 1 1 1 0", of(st, 1, 2, 3, 4, 5, 6, 7, 8, 9));
         assertTrue(Utils.ready && Utils.drawReady && !Utils.textReady);
         // Each value read back is the one assigned: text, viewport, font, layer, focus; null after null.
         assertEquals(of(st, 11, 13, 15, 11, 23), of(st, 10, 12, 14, 19, 22));
         assertEquals("0 0 0", of(st, 16, 18, 21));
         assertSame(refs[st[11]], Utils.textItem);
         assertSame(refs[st[13]], Utils.viewport);
         assertNull(Utils.textFont);
         assertEquals(GameCore.messageFactory.handle, st[17]);
         assertSame(refs[st[11]], GameCore.layer);
         assertEquals(GameCore.instance.handle, st[20]);
         assertSame(refs[st[23]], GameCore.focusSprite);
         GameScreen.overlayMode = true;
         GameScreen.paintComplete = false;
         GameScreen.instance.renderFrame(null);
         int[] shown = Emu.screen();
         // The reference is the viewport built from 20, 100, 200, 40, filled with the background
         // colour, with "Hello" centred in it in the default font.
         Image image = Image.createImage(240, 304);
         Graphics g = image.getGraphics();
         g.setColor(0x3366CC);
         g.fillRect(20, 100, 200, 40);
         g.setColor(0);
         g.drawString("Hello", 120, 100 + (40 - Font.getDefaultFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
         int[] want = new int[240 * 304];
         image.getRGB(want, 0, 240, 0, 0, 240, 304);
         for (int y = 100; y < 140; y++) {
            for (int x = 20; x < 220; x++) {
               assertEquals(x + "," + y, Emu.pixel(want, x, y), Emu.pixel(shown, x, y));
            }
         }
         // Just left of and just below the viewport, the background colour is not drawn.
         assertTrue(Emu.pixel(shown, 19, 120) != 0x3366CC && Emu.pixel(shown, 120, 140) != 0x3366CC);
      } finally {
         Emu.close();
      }
   }
}
