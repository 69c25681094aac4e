/*
 * Checks that the committed x.bin matches ExampleProgram.build byte for byte, then runs it in the
 * emulator and drives it. It waits for the entry routine to store its repaint message, then
 * samples pixels and reads the rectangle's offset and colour statics. Finally it sends an ordinary
 * key, then the end key, and checks that the program ended without a failure.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ExampleProgramTest {

   /**
    * Counts pixels of one colour along row 150 across the 240-pixel screen width; the rectangle
    * covers y 112 to 191, so this row crosses it.
    */
   private static int row(int[] screen, int color) {
      int count = 0;
      for (int x = 0; x < 240; x++) {
         count += Emu.pixel(screen, x, 150) == color ? 1 : 0;
      }
      return count;
   }

   @Test
   public void theShippedProgramPaintsAnswersKeysAnimatesAndEnds() throws Exception {
      InputStream in = new java.io.FileInputStream("src/main/resources/x.bin");
      ByteArrayOutputStream shipped = new ByteArrayOutputStream();
      for (int c; (c = in.read()) >= 0;) {
         shipped.write(c);
      }
      in.close();
      assertArrayEquals("x.bin is what ExampleProgram builds", ExampleProgram.build(), shipped.toByteArray());

      Engine e = Emu.start(null);
      // Static 3 is the last thing the entry routine stores before it enters the loop; this polls
      // every 10 ms for at most about 3 s.
      for (int i = 0; i < 300 && Emu.statics(e, 1)[3] == 0; i++) {
         Thread.sleep(10);
      }
      Thread.sleep(300);
      assertEquals(0x000080, Emu.pixel(Emu.screen(), 2, 2));
      assertTrue("a yellow rectangle", row(Emu.screen(), 0xFFFF00) > 0);

      int moved = e.methodTable[1].staticFields[2];
      // 700 ms spans at least two 300 ms ticks, and each tick adds 8 modulo 160, so getting back
      // to the same offset would take 20 ticks.
      Thread.sleep(700);
      assertTrue("the timer moves the rectangle", moved != e.methodTable[1].staticFields[2]);

      GameScreen.instance.keyPressed('5');
      // Any key but '0' XORs the colour with 0x00FF00, so yellow 0xFFFF00 becomes red 0xFF0000,
      // the value awaited here.
      Emu.await(e, 1, 1, 0xFF0000);
      Thread.sleep(300);
      assertTrue("a key turns it red", row(Emu.screen(), 0xFF0000) > 0 && row(Emu.screen(), 0xFFFF00) == 0);

      Thread.sleep(150);
      GameScreen.instance.keyPressed(ExampleProgram.KEY_END);
      assertTrue("key 0 ends the MIDlet", Emu.ended());
      assertTrue(!GameScreen.failed);
   }
}
