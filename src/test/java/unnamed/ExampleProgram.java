package unnamed;

import static unnamed.Program.*;

import java.io.FileOutputStream;

/**
 * The example program shipped as /x.bin. Its entry routine adds a full-screen sprite whose paint
 * handler fills a navy background and a rectangle, starts a 300 ms repeating timer that moves the
 * rectangle, and enters the loop. Key '0' ends the program (thread.shutdown); any other key switches
 * the rectangle between yellow and red. main writes it to src/main/resources/x.bin.
 */
public final class ExampleProgram {
   static final int KEY_END = '0';

   /**
    * The path is relative, so main must run from the project root.
    */
   public static void main(String[] args) throws Exception {
      FileOutputStream out = new FileOutputStream("src/main/resources/x.bin");
      out.write(build());
      out.close();
   }

   static byte[] build() {
      Program p = new Program();
      // Each tag table lists registers 1.. in order, 48 for a reference and 1 for an int; a
      // routine must use each register as tagged.
      int entry = p.sig(48, 48, 48, 1, 1, 1, 1, 48, 48, 1);
      int paint = p.sig(48, 48, 48, 1, 1, 1, 1, 1);
      int key = p.sig(1, 1, 1, 1, 48, 1);
      int tick = p.sig(48, 1, 1, 48);
      // Statics: 0 the sprite, 1 the rectangle's colour, 2 its x offset, 3 the repaint message.
      Program.Cls main = p.cls(0).statics(4);
      main.routine(0, entry, b(), c(
            k(4, 0), k(5, 0), k(6, 240), k(7, 304), b(NEWN, 1, 5, 2, 4, 5, 6, 7),
            b(EXEC, 0x0A, 0x02, 1, 2, PUTS, 1, 0, 2),
            b(GETN, 3, 2, 7, CALLN, 9, 3, 1, 1),
            b(GETN, 3, 2, 8, CALLN, 9, 3, 1, 2),
            k(10, 0xFFFF00), b(PUTS, 1, 1, 10),
            b(NEWN, 8, 15, 11, GETN, 3, 8, 1, CALLN, 9, 3, 1, 3),
            k(4, 300), k(5, 1), b(CALLN, 3, 8, 4, 5),
            b(NEWN, 9, 13, 12, 2, PUTS, 1, 3, 9, CALLN, 8, 9),
            b(EXEC, 0x0A, 0x05, 4, RET)));
      main.routine(1, paint, b(1, 2, 3), c(
            k(4, 0x000080), b(CALLN, 3, 2, 4),
            k(4, 0), k(5, 0), k(6, 240), k(7, 304), b(CALLN, 1, 2, 4, 5, 6, 7),
            b(GETS, 8, 1, 1, CALLN, 3, 2, 8),
            b(GETS, 4, 1, 2), k(5, 40), b(ADD, 4, 4, 5), k(5, 112), k(6, 80), k(7, 80), b(CALLN, 1, 2, 4, 5, 6, 7),
            b(RET)));
      byte[] end = b(EXEC, 0x0A, 0x01, RET);
      // The JZ target is counted from the body start: 6-byte CONST, 4-byte EQ, 4-byte JZ, then
      // end's 4 bytes, so 18, the GETS after end. Resizing any of these moves it.
      int toggle = 6 + 4 + 4 + end.length;
      // EQ gives 0 for any key but KEY_END, so JZ skips end. XOR with 0x00FF00 turns 0xFFFF00 into
      // 0xFF0000 and back.
      main.routine(2, key, b(1, 2, 3), c(
            k(4, KEY_END), b(EQ, 4, 1, 4), b(JZ, toggle >> 8, toggle, 4), end,
            b(GETS, 4, 1, 1), k(6, 0x00FF00), b(XOR, 4, 4, 6, PUTS, 1, 1, 4),
            b(GETS, 5, 1, 3, CALLN, 8, 5, RET)));
      // The offset steps by 8 modulo 160 (0, 8, ... 152, 0), and paint adds 40.
      main.routine(3, tick, b(1), c(
            b(GETS, 2, 1, 2), k(3, 8), b(ADD, 2, 2, 3), k(3, 160), b(MOD, 2, 2, 3, PUTS, 1, 2, 2),
            b(GETS, 4, 1, 3, CALLN, 8, 4, RET)));
      return p.build(new Program.Cls[]{main}, 1, 0, p.sig(), b(), b());
   }
}
