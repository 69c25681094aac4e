/*
 * Runs the MIDlet end to end in the emulator with small programs built by Program, and checks what
 * the screen shows, which /cfg entries take effect, that exit clears the shared static state, and
 * that a broken or empty program still ends the MIDlet. Each script writes its progress into
 * static 0 of class 1 of the engine's methodTable. Emu.await polls that value, so a test can act
 * at a known point in the script. Tests that replace resources put the shipped ones back and close
 * the MIDlet in finally, because files, the MIDlet and Clock.frameMillis outlive a test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import com.garsazo.dotama.bootstrap.AEEMidlet;

@RunWith(EmulatorRunner.class)
public class AppTest {

   /** A script that says it is running (static 0 = 1) and enters the loop. */
   private static byte[] looping() {
      Program p = new Program();
      Program.Cls c = p.cls(0).statics(1).routine(0, p.sig(1), b(), b(CONST, 1, 0, 0, 0, 1, PUTS, 1, 0, 1, EXEC, 0x0A, 0x05, 1, RET));
      return p.build(new Program.Cls[]{c}, 1, 0, p.sig(), b(), b());
   }

   /** Static 0 = static 0 * 10 + register r. */
   private static byte[] log(int r) {
      // Appends one decimal digit: with static 0 at 12 and register r at 3 it becomes 12 * 10 + 3
      // = 123, so successive calls record their order.
      return c(GETS, 1, 1, 0, k(2, 10), MUL, 1, 1, 2, ADD, 1, 1, r, PUTS, 1, 0, 1);
   }

   /** Counts register 3 to a million, in code that starts at offset at. */
   private static byte[] spin(int at) {
      // The jump goes to at + 12, split into a high and a low byte, which is taken as the INC
      // after the two loads, so the loop repeats while register 3 is below a million.
      return c(k(3, 0), k(4, 1000000), INC, 3, LT, 2, 3, 4, JNZ, (at + 12) >> 8, at + 12, 2);
   }

   /** Logs 1, spins, logs 2, runs the loop, spins, makes a Rect and logs 4; its exit event logs 3. */
   private static byte[] closing() {
      Program p = new Program();
      int sig = p.sig(1, 1, 1, 1, 48, 1);
      byte[] code = c(SYSGET, 5, 10, 0, CALLN, 9, 5, 1, 1, k(6, 1), log(6));
      // Each c call appends, so code.length is the offset where spin starts, and spin needs that
      // offset for its jump.
      code = c(code, spin(code.length), k(6, 2), log(6), EXEC, 0x0A, 0x05, 1);
      code = c(code, spin(code.length), NEWN, 5, 5, 2, 1, 2, 3, 4, k(6, 4), log(6), RET);
      Program.Cls c = p.cls(0).statics(1).routine(0, sig, b(), code).routine(1, sig, b(6), c(log(6), RET));
      return p.build(new Program.Cls[]{c}, 1, 0, p.sig(), b(), b());
   }

   /**
    * One cfg entry is an index byte, a type byte, then the value; in the test below, numbers are
    * little-endian (78 56 34 12 reads as 0x12345678).
    */
   private static void entry(ByteArrayOutputStream cfg, int index, int type, byte[] value) {
      cfg.write(index);
      cfg.write(type);
      cfg.write(value, 0, value.length);
   }

   private static byte[] text(String s, boolean utf16) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int length = utf16 ? s.length() * 2 : s.length();
      out.write(length);
      out.write(length >> 8);
      for (int i = 0; i < s.length(); i++) {
         out.write(s.charAt(i));
         if (utf16) {
            out.write(s.charAt(i) >> 8);
         }
      }
      return out.toByteArray();
   }

   /**
    * Counts black pixels across the full width of rows 280 to 303, the bottom strip where the
    * loading text is drawn.
    */
   private static int blackInStrip(int[] screen) {
      int black = 0;
      for (int y = 280; y < 304; y++) {
         for (int x = 0; x < 240; x++) {
            black += Emu.pixel(screen, x, y) == 0 ? 1 : 0;
         }
      }
      return black;
   }

   @Test
   public void startShowsTheLogoAndTheLoadingStripThenLoadsTheProgram() throws Exception {
      Emu.resource("logo.png", Emu.red(20, 10));
      MutableImage shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
      if (shown != null) {
         Graphics g = shown.getGraphics();
         // The display is painted grey first, so any red found later comes from this start and not
         // from an earlier test.
         g.setColor(0x808080);
         g.fillRect(0, 0, 240, 304);
      }
      try {
         Engine e = Emu.start(looping());
         Emu.await(e, 1, 0, 1);
         int[] host = new int[240 * 304];
         // Polls at most 200 times, 10 ms apart, until the host display shows the logo.
         for (int i = 0; i < 200 && Emu.pixel(host, 120, 12) != 0xFF0000; i++) {
            Thread.sleep(10);
            shown = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            if (shown != null) {
               shown.getRGB(host, 0, 240, 0, 0, 240, 304);
            }
         }
         assertEquals("the host shows the logo", 0xFF0000, Emu.pixel(host, 120, 12));
         int[] screen = Emu.screen();
         assertEquals(0xFFFFFF, Emu.pixel(screen, 5, 5));
         // A 20 by 10 logo centred in 240 pixels at y 10 covers x 110 to 129 and y 10 to 19, so
         // (120, 12) is inside it and (120, 25) is below it.
         assertEquals("logo at y 10, centred", 0xFF0000, Emu.pixel(screen, 120, 12));
         assertEquals(0xFFFFFF, Emu.pixel(screen, 120, 25));
         assertTrue("Please wait... at the bottom", blackInStrip(screen) > 20);
         assertEquals("Please wait...", Utils.textItem.key());
      } finally {
         Emu.resource("logo.png", null);
         Emu.close();
      }
   }

   @Test
   public void settingsFromCfgOverrideTheDefaults() throws Exception {
      ByteArrayOutputStream cfg = new ByteArrayOutputStream();
      // The leading byte is the number of entries that follow, eight here.
      cfg.write(8);
      entry(cfg, 0, 0, b(0x7F));
      entry(cfg, 1, 2, b(0x78, 0x56, 0x34, 0x12));
      entry(cfg, 7, 1, b(50, 0));
      entry(cfg, 8, 1, b(40, 0));
      entry(cfg, 6, 4, text("Loading \u2026", true));
      entry(cfg, 10, 3, text("|OK|Back|", false));
      entry(cfg, 11, 4, text("|Select|Return|", true));
      entry(cfg, 12, 3, text("2|3|1|2|1|0,0,40,30,49|40,0,40,30,50|", false));
      Emu.resource("cfg", cfg.toByteArray());
      Emu.resource("logo.png", Emu.red(20, 10));
      try {
         Engine e = Emu.start(looping());
         Emu.await(e, 1, 0, 1);
         assertEquals(new Byte((byte) 0x7F), ConfigLoader.constants[0]);
         assertEquals(new Integer(0x12345678), ConfigLoader.constants[1]);
         assertEquals(40, Clock.frameMillis);
         assertEquals("Loading \u2026", Utils.textItem.key());
         assertArrayEquals(new String[]{"OK", "Back"}, Sprite2.labels);
         assertArrayEquals(new String[]{"Select", "Return"}, Sprite2.hints);
         int[] screen = Emu.screen();
         assertEquals("logo moved to y 50", 0xFF0000, Emu.pixel(screen, 120, 52));
         assertEquals(0xFFFFFF, Emu.pixel(screen, 120, 12));

      } finally {
         Emu.resource("cfg", null);
         Emu.resource("logo.png", null);
         Emu.close();
         // Clock.frameMillis is static, so the 40 taken from cfg is reset for the tests that
         // follow.
         Clock.frameMillis = 100;
      }
   }

   @Test
   public void exitReleasesTheScreenWhenTheProgramEndsAndWhenTheHostClosesIt() throws Exception {
      Program p = new Program();
      Program.Cls c = p.cls(0).statics(1).routine(0, p.sig(), b(), b(RET));
      // A routine that only returns, so the program ends by itself before assertReleased runs.
      Emu.run(p.build(new Program.Cls[]{c}, 1, 0, p.sig(), b(), b()));
      assertReleased();

      // Closed while loading, then in the loop: the exit event runs on the worker once the loop is
      // reached, and the rest of the entry routine after it.
      for (int at = 1; at <= 12; at += 11) {
         Engine e = Emu.start(closing());
         Emu.await(e, 1, 0, at);
         Emu.close();
         // 1234 shows the steps ran in order: 1 and 2 from the entry routine, 3 from the exit
         // event, and 4 from the code after the loop.
         assertEquals(1234, e.methodTable[1].staticFields[0]);
         assertTrue(!GameScreen.failed);
         assertNull(AEEMidlet.instance);
         assertReleased();
      }
   }

   @Test
   public void aProgramCutShortOrEmptyCrashesAndTheMidletStillEnds() throws Exception {
      Program p = new Program();
      Program.Cls c = p.cls(0).routine(0, p.sig(1), b(), b(CONST, 1, 0, 0, 0, 7, INC, 1, RET));
      byte[] bin = p.build(new Program.Cls[]{c}, 1, 0, p.sig(), b(), b());
      // Boot chunk first, then chunk 0 with its last bytes missing.
      int code = 4 + ((bin[2] & 0xFF) << 8 | bin[3] & 0xFF);
      byte[] cut = new byte[bin.length - 3];
      System.arraycopy(bin, code, cut, 0, bin.length - code);
      System.arraycopy(bin, 0, cut, bin.length - code, code - 3);
      Emu.run(cut);
      assertTrue(GameScreen.failed);
      Emu.run(new byte[0]);
      assertTrue("an empty program fails before any frame, and still ends", GameScreen.failed);
   }

   /**
    * Exit must clear every static reference checked here, so that the next start begins from
    * nothing.
    */
   private static void assertReleased() {
      assertTrue(GameCore.exited);
      assertNull(GameCore.instance);
      assertNull(GameScreen.instance);
      assertNull(Vm.state);
      assertNull(ConfigLoader.constants);
      assertNull(Utils.textItem);
      assertNull(Utils.viewport);
   }
}
