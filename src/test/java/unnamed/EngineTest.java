/*
 * Builds small bytecode programs with Program, runs each in the emulator through Emu.run, then
 * checks class 1's statics, the engine's heap tables and the printed output. Code assembles the
 * entry routine, and each put() writes a register into the next static of class 1, so every
 * expected array lists values in the order put was called. The run helpers capture standard output
 * into out while the program runs. GameScreen.failed tells whether the VM crashed, so tests that
 * expect a crash end on the crashing instruction.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class EngineTest {
   /**
    * An opcode the engine does not implement, as the crash test shows. Placed after a jump, it
    * also proves the jump was taken, because reaching it would crash the run.
    */
   private static final int BAD = 0xC8;
   /**
    * What the last run() printed, set in its finally block so it is filled even when Emu.run
    * throws.
    */
   private static String out;

   /** Code of an entry routine; put() stores registers into class 1's statics 0, 1, 2... */
   private static final class Code extends ByteArrayOutputStream {
      /**
       * Index of the next static put() writes; once the code is built, it is also the number of
       * statics the main class needs.
       */
      int n;

      /**
       * ByteArrayOutputStream.write keeps only the low 8 bits, so each value is emitted as one
       * byte and values above 255 or below zero wrap.
       */
      Code w(int... v) {
         for (int x : v) {
            write(x);
         }
         return this;
      }

      /**
       * Emits CONST with a four-byte big-endian immediate; for -7 the shifts write FF FF FF F9.
       */
      Code i(int reg, int v) {
         return w(CONST, reg, v >> 24, v >> 16, v >> 8, v);
      }

      /**
       * Each register becomes PUTS class 1, static n, register r, so successive calls fill statics
       * 0, 1, 2 and onward.
       */
      Code put(int... regs) {
         for (int r : regs) {
            w(PUTS, 1, n++, r);
         }
         return this;
      }
   }

   /** Runs class 1's routine 0 (no arguments) as the MIDlet's entry, keeping what it printed. */
   private static Engine run(Program p, Program.Cls... cs) throws Exception {
      // By reflection: in this class, System.out reads as the emulator's redirected stream.
      PrintStream old = (PrintStream) System.class.getField("out").get(null);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Autoflush, so every println reaches buf before the stream is swapped back.
      System.setOut(new PrintStream(buf, true));
      try {
         // Entry is class 1, routine 0, with an empty signature, no boot code and no arguments.
         return Emu.run(p.build(cs, 1, 0, p.sig(), b(), b()));
      } finally {
         // Restored first, so the test's own output goes to the real stream even if the run
         // failed.
         System.setOut(old);
         // without the emulator's logger lines naming where each line was printed
         out = buf.toString().replaceAll("\n\t  [^\n]*", "");
      }
   }

   /** main, made first so that it is class 1, gets c as its routine 0. */
   private static Engine run(Program p, Program.Cls main, int sig, Code c, Program.Cls... more) throws Exception {
      Program.Cls[] cs = new Program.Cls[more.length + 1];
      // main is given exactly c.n statics, and RET is appended so the routine ends after its last
      // put.
      cs[0] = main.statics(c.n).routine(0, sig, b(), c.w(RET).toByteArray());
      System.arraycopy(more, 0, cs, 1, more.length);
      return run(p, cs);
   }

   /**
    * Class 1 holds the main routine in every test here, so its statics carry the results.
    */
   private static int[] statics(Engine e) {
      return e.methodTable[1].staticFields;
   }

   @Test
   public void bootRunsTheEntryRoutineWithItsArgumentsThenTheMidletEnds() throws Exception {
      Program p = new Program();
      int s = p.sig(1, 1, 1);
      Program.Cls c = p.cls(0).statics(1).routine(0, s, b(1, 2), b(ADD, 3, 1, 2, PUTS, 1, 0, 3, RET));
      int boot = p.sig(1, 1);
      // The boot code loads 2 into register 1 and 3 into register 2 and passes both as arguments;
      // the entry routine adds them and stores 2 + 3 = 5 in static 0.
      Engine e = Emu.run(p.build(new Program.Cls[]{c}, 1, 0, boot, b(CONST, 1, 0, 0, 0, 2, CONST, 2, 0, 0, 0, 3), b(1, 2)));
      assertEquals(5, e.methodTable[1].staticFields[0]);
      assertTrue(!GameScreen.failed);
   }

   @Test
   public void anUnknownOpcodePrintsTheCrashReportWithItsCallersAndEndsTheRunFailed() throws Exception {
      Program p = new Program();
      // In routine 1, CONST takes 6 bytes and PUTS takes 4, so BAD sits at ip 10. That is the ip
      // both the error line and the first crash frame report.
      Program.Cls c = p.cls(0).statics(1).routine(1, p.sig(1), b(), b(CONST, 1, 0, 0, 0, 9, PUTS, 1, 0, 1, BAD))
            .routine(0, p.sig(), b(), b(SPECIAL, 1, 1, RET));
      Engine e = run(p, c);
      assertEquals(9, statics(e)[0]);
      assertTrue(GameScreen.failed);
      // Static 0 holding 9 shows that instructions before the crash still ran.
      assertTrue(out, out.contains("instruction not implemented at ip 10\nVM Crash:\n\tmethod: 0 # 0; ip = 10\n\tmethod: 0 # 11; ip = 13\n"));
   }

   @Test
   public void arithmeticLogicComparisonsConstantsAndNarrowingFollowTheRegisterTags() throws Exception {
      Program p = new Program();
      Program.Cls m = p.cls(0);
      // Register tags: registers 1-3 and 8 have tag 1, 4 and 9 have tag 2, 5 has tag 3, 6 has tag
      // 4 and 7 has tag 5. Per the expected values, tag 2 turns 5 into 1, tag 3 reads FF FE as
      // 65534, tag 4 reads FF as -1 and tag 5 reads FF FE as -2.
      int sig = p.sig(1, 1, 1, 2, 3, 4, 5, 1, 2);
      Code c = new Code().i(1, -7).i(2, 3);
      // Each op is applied to -7 and 3. MOD gives -1 and DIV gives -2 because both truncate toward
      // zero; SHL gives -56 and USHR gives 0x1FFFFFFF.
      int[] ops = {ADD, SUB, MUL, MOD, DIV, AND, OR, XOR, SHL, SHR, USHR, LT, GT, EQ, NE, LE, GE};
      for (int op : ops) {
         c.w(op, 3, 1, 2).put(3);
      }
      // Comparing register 1 with itself gives 0, 1, 1, 1, 0, 0.
      for (int op : new int[]{LT, LE, GE, EQ, NE, GT}) {
         c.w(op, 3, 1, 1).put(3);
      }
      c.w(COM, 3, 1).put(3).w(INC, 1).put(1).w(DEC, 1, DEC, 1, MOVE, 3, 1).put(3);
      c.w(CONST, 4, 5, CONST, 9, 0).put(4, 9);
      c.w(BAND, 3, 4, 4).put(3).w(BAND, 3, 4, 9).put(3).w(BOR, 3, 4, 9).put(3).w(BOR, 3, 9, 9).put(3);
      c.w(NOT, 3, 4).put(3).w(NOT, 3, 9).put(3);
      c.w(CONST, 5, 0xFF, 0xFE, CONST, 6, 0xFF, CONST, 7, 0x12, 0x34).put(5, 6, 7).w(CONST, 7, 0xFF, 0xFE).put(7);
      // NARROW of 0x1FFFF gives 65535 under tag 3, -1 under tags 4 and 5, 1 under tag 2, and
      // leaves it unchanged under tag 1.
      c.i(8, 0x1FFFF).w(NARROW, 5, 8, NARROW, 6, 8, NARROW, 7, 8, NARROW, 3, 8, NARROW, 4, 8).put(5, 6, 7, 3, 4);
      Engine e = run(p, m, sig, c);
      assertArrayEquals(new int[]{-4, -10, -21, -1, -2, 1, -5, -6, -56, -1, 0x1FFFFFFF, 1, 0, 0, 1, 1, 0,
            0, 1, 1, 1, 0, 0, 6, -6, -8, 1, 0, 1, 0, 1, 0, 0, 1, 65534, -1, 0x1234, -2, 65535, -1, -1, 0x1FFFF, 1},
            statics(e));
      assertTrue(!GameScreen.failed);
   }

   @Test
   public void jumpsCountFromTheRoutineStartAndCallsDispatchReturnAndRecurseDeeperThan64() throws Exception {
      Program p = new Program();
      // JZ jumps to offset 20, counted from this routine's start: JZ takes 4 bytes, MOVE 3, DEC 2,
      // SPECIAL 5 and ADD 4, so RETV 3 is at 18 and RETV 1 is at 20.
      Program.Cls c = p.cls(0).statics(6)
            // sum(n) = n + sum(n - 1), sum(0) = 0
            .routine(1, p.sig(1, 1, 1), b(1), b(JZ, 0, 20, 1, MOVE, 2, 1, DEC, 2, SPECIAL, 1, 1, 2, 3, ADD, 3, 3, 1, RETV, 3, RETV, 1))
            .routine(2, p.sig(1), b(1), b(PUTS, 1, 2, 1, RET));
      // The size of the shared code stream before routine 0 is added, which is where routine 0
      // starts. JMPR's target is counted from the start of the whole stream, so it needs this
      // base.
      int base = p.code.size();
      // Registers 1 and 2 start at 10 and 0; the code adds register 1 to register 2 and loops back
      // to offset 12 until register 1 reaches zero, giving 55. The conditional jumps that follow
      // test both taken and untaken branches, and JMP lands on PUTS at 39, skipping BAD at 38.
      // Calling sum with 100 returns 5050 through 100 nested frames.
      c.routine(0, p.sig(1, 1, 1, 16, 16, 1, 1), b(), b(CONST, 1, 0, 0, 0, 10, CONST, 2, 0, 0, 0, 0,
            ADD, 2, 2, 1, DEC, 1, JNZ, 0, 12, 1, JZ, 0, 27, 1, BAD, JZ, 0, 26, 2, JNZ, 0, 26, 1, JMP, 0, 39, BAD,
            PUTS, 1, 0, 2, CONST, 1, 0, 0, 0, 100, SPECIAL, 1, 1, 1, 3, PUTS, 1, 1, 3, SPECIAL, 1, 2, 3,
            NEWOBJ, 4, 4, 1, NEWOBJ, 5, 2, 1, SEND, 5, 4, 6, SEND, 5, 5, 7, PUTS, 1, 3, 6, PUTS, 1, 4, 7,
            JMPR, 0, (base + 91) >> 8, base + 91, BAD, PUTS, 1, 5, 1, RET));
      Program.Cls a = p.cls(0).handler(1, p.sig(), b(), b(RET)).handler(5, p.sig(1), b(), b(CONST, 1, 0, 0, 0, 10, RETV, 1));
      Program.Cls bc = p.cls(2).handler(5, p.sig(1, 1), b(), b(SUPER, 5, 0, 1, CONST, 2, 0, 0, 0, 20, ADD, 1, 1, 2, RETV, 1));
      // Classes are numbered in order: c is 1, a is 2, bc is 3 and the last is 4. SEND 5 on the
      // class 4 object runs bc's handler, which adds a's 10 (reached via SUPER) and 20 to give 30;
      // on the class 2 object the same SEND gives 10.
      Engine e = run(p, c, a, bc, p.cls(3));
      assertArrayEquals(new int[]{55, 5050, 5050, 30, 10, 100}, statics(e));
      assertTrue(!GameScreen.failed);
   }

   @Test
   public void objectsGetInheritedFieldsConstructorsStaticsCastsAndInstanceTests() throws Exception {
      Program p = new Program();
      Program.Cls m = p.cls(0);
      // NEWOBJ passes registers 1 and 2 (7 and 9) to constructor handler 1; bc's handler first
      // calls a's through SUPER.
      Code c = new Code().i(1, 7).i(2, 9).w(NEWOBJ, 3, 3, 1, 1, 2, NEWOBJ, 4, 4, 1, 1, 2).put(3, 4);
      c.w(GETF, 5, 4, 1).put(5).w(GETF, 5, 4, 3).put(5).w(PUTS, 2, 0, 2, GETS, 5, 2, 0).put(5);
      c.w(OCAST, 6, 4, 2, OCAST, 6, 0, 4, OINST, 5, 4, 2).put(5).w(OINST, 5, 3, 4).put(5);
      c.w(OINST, 5, 3, 3).put(5).w(OINST, 5, 0, 2).put(5).w(OCAST, 6, 3, 4);
      Program.Cls a = p.cls(0).fields(1).statics(1).handler(1, p.sig(1), b(1), b(PUTF, 0, 1, 1, RET));
      Program.Cls bc = p.cls(2).fields(2).handler(1, p.sig(1, 1), b(1, 2), b(SUPER, 1, 0, 1, PUTF, 0, 3, 2, RET));
      Engine e = run(p, m, p.sig(1, 1, 16, 16, 1, 16), c, a, bc, p.cls(3));
      int[] s = statics(e);
      // An object's row starts with its class number, followed by inherited fields before its own.
      // a's constructor puts 7 in field 1, bc's puts 9 in field 3, and field 2 stays 0.
      assertArrayEquals(new int[]{3, 7, 0, 9}, e.instanceFields[s[0]]);
      assertArrayEquals(new int[]{4, 7, 0, 9}, e.instanceFields[s[1]]);
      assertArrayEquals(new int[]{7, 9, 9, 1, 0, 1, 0}, new int[]{s[2], s[3], s[4], s[5], s[6], s[7], s[8]});
      // The final OCAST of the class 3 object to class 4 is the intended crash.
      assertTrue("a B cast to its subclass C crashes", GameScreen.failed);
   }

   @Test
   public void classAndTypeNumbersAbove127WorkInEveryInstruction() throws Exception {
      Program p = new Program();
      Program.Cls m = p.cls(0);
      Program.Cls[] more = new Program.Cls[129];
      // With main as class 1, these 127 classes take numbers 2-128, so more[127] is class 129 and
      // more[128] is class 130. The 127 padding types push the int[] type to 128.
      for (int i = 0; i < 127; i++) {
         more[i] = p.cls(0);
         p.type(4, 0, 1);
      }
      int ints = p.type(1, 0, 1), as = p.type(16, 129, 1), bs = p.type(16, 130, 1);
      int k = p.array(ints, 2, b(0, 0, 0, 7, 0, 0, 0, 8));
      more[127] = p.cls(0).handler(1, p.sig(), b(), b(RET)).handler(5, p.sig(1), b(), b(CONST, 1, 0, 0, 0, 10, RETV, 1));
      more[128] = p.cls(129).handler(5, p.sig(1, 1), b(), b(SUPER, 5, 0, 1, CONST, 2, 0, 0, 0, 20, ADD, 1, 1, 2, RETV, 1));
      // A 130 in register 1, cast to 129; a 130[] holding it; an int[] constant of type 128.
      Code c = new Code().w(NEWOBJ, 1, 130, 1, SEND, 5, 1, 5).put(5).w(OCAST, 4, 1, 129, OINST, 5, 4, 129).put(5);
      // A one-element 130[] stores the object; reading it back compares equal, and ALEN gives 1.
      c.i(6, 1).i(7, 0).w(NEWARR, 3, bs, 6, APUT, 3, 7, 1, AGET, 4, 3, 7, EQ, 5, 4, 1).put(5).w(ALEN, 5, 3).put(5);
      c.w(AINST, 5, 3, as).put(5).w(BOX, 9, 3, AINST, 5, 9, as).put(5);
      c.w(LOADC, 0, k >> 8, k, 8, ALEN, 5, 8).put(5).w(AGET, 5, 8, 6).put(5);
      Engine e = run(p, m, p.sig(16, 1, 64, 16, 1, 1, 1, 64, 48), c, more);
      assertArrayEquals(new int[]{30, 1, 1, 1, 1, 1, 2, 8}, statics(e));
      assertEquals(128, ints);
      assertTrue(!GameScreen.failed);
   }

   @Test
   public void arraysOfEveryKindDimensionCastInstanceTestAndConstants() throws Exception {
      Program p = new Program();
      Program.Cls m = p.cls(0);
      // Types 1-5 become one-dimensional arrays of element tags 1-5, so NEWARR below can name them
      // by tag.
      for (int k = 1; k <= 5; k++) {
         p.type(k, 0, 1);
      }
      int ints2 = p.type(1, 0, 2), as = p.type(16, 2, 1), bs = p.type(16, 3, 1), links = p.type(48, 8, 1);
      int hi = p.string("hi"), yo = p.string("yo"), hey = p.string("hey");
      int k1 = p.array(1, 2, b(0, 0, 0, 7, -1, -1, -1, -1));
      int k2 = p.array(ints2, 2, b(0, 1, 0, 0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 0, 0, 3));
      int k3 = p.array(links, 2, b(hi >> 8, hi, yo >> 8, yo));
      Code c = new Code().i(1, 3).i(2, 1).i(3, -2).i(8, 0).i(11, 2);
      // Each array of length 3 stores -2 at index 1 and reads it back, narrowed by the element
      // tag: 1 under tag 2 and 65534 under tag 3.
      for (int k = 1; k <= 5; k++) {
         c.w(NEWARR, 4, k, 1, APUT, 4, 2, 3, AGET, 5, 4, 2).put(5).w(ALEN, 5, 4).put(5);
      }
      c.w(NEWARR, 6, ints2, 11, NEWARR, 7, 1, 1, AAPUT, 6, 1, 8, 7, APUT, 6, 8, 2, 3);
      c.w(AGET, 5, 6, 8, 2).put(5).w(AAGET, 5, 6, 2, 8, 2).put(5).w(AAGET, 5, 6, 1, 8).put(5, 7).w(ALEN, 5, 6).put(5);
      c.w(NEWARR, 9, as, 1, NEWARR, 10, bs, 1, AINST, 5, 7, 1).put(5).w(AINST, 5, 7, 5).put(5);
      c.w(AINST, 5, 10, as).put(5).w(AINST, 5, 9, bs).put(5).w(BOX, 12, 7, AINST, 5, 12, 1).put(5);
      c.w(ACAST, 9, 10, as, ACAST, 4, 7, 1, LOADC, 0, 0, k1, 4, LOADC, 0, 0, k2, 6, LOADC, 0, 0, k3, 9);
      c.w(LOADC, 0, 0, hey, 12).put(4, 6, 9, 12).w(ACAST, 4, 7, 5);
      Engine e = run(p, m, p.sig(1, 1, 1, 64, 1, 64, 64, 1, 64, 64, 1, 48), c, p.cls(0), p.cls(2));
      int[] s = statics(e);
      // Indexes 15-19 are instance tests: an int[] is type 1 but not type 5, and a B[] is an A[]
      // but not the reverse.
      assertArrayEquals(new int[]{-2, 3, 1, 3, 65534, 3, -2, 3, -2, 3, -2, -2, s[13], s[13], 2, 1, 0, 1, 0, 1},
            Arrays.copyOf(s, 20));
      assertTrue("int[][] row handle", s[12] != 0);
      assertArrayEquals(new int[]{7, -1}, (int[]) e.arrayData[s[20]]);
      int[] rows = (int[]) e.arrayData[s[21]];
      assertArrayEquals(new int[]{1}, (int[]) e.arrayData[rows[0]]);
      assertArrayEquals(new int[]{2, 3}, (int[]) e.arrayData[rows[1]]);
      int[] names = (int[]) e.arrayData[s[22]];
      assertEquals("hi yo hey", key(e, names[0]) + " " + key(e, names[1]) + " " + key(e, s[23]));
      // The last ACAST of an int[] to type 5 must crash, and only the final instruction does.
      assertTrue("int[] cast to short[] crashes", GameScreen.failed);
      // Element classes 2 and 3 are unrelated, whatever kinds type rows 2 and 3 have.
      p = new Program();
      m = p.cls(0);
      p.type(1, 0, 1);
      p.type(2, 0, 1);
      // Only the two padding types precede, so the A[] and B[] types differ only in element class;
      // the cast must still fail.
      run(p, m, p.sig(1, 64, 64), new Code().i(1, 1).w(NEWARR, 2, p.type(16, 2, 1), 1, ACAST, 3, 2, p.type(16, 3, 1)),
            p.cls(0), p.cls(0));
      assertTrue("A[] cast to an unrelated B[] crashes", GameScreen.failed);
   }

   private static String key(Engine e, int handle) {
      return ((Link) e.refs[handle]).key();
   }

   @Test
   public void refsBoxCompareUnboxCastAndTestAndThePoolsGrowAndReclaimReleasedCells() throws Exception {
      Program p = new Program();
      Program.Cls m = p.cls(0);
      int ints = p.type(1, 0, 1), bytes = p.type(4, 0, 1), str = p.string("s");
      // Registers tagged 16 hold script objects, 48 refs and 64 arrays (see the signature below).
      // Boxing the same object twice must compare equal under REQ.
      Code c = new Code().i(16, 100).i(6, 1).i(11, 0).w(NEWOBJ, 1, 2, 1, NEWOBJ, 2, 2, 1, BOX, 3, 1, BOX, 4, 1, BOX, 5, 2);
      c.w(REQ, 12, 3, 4).put(12).w(RNE, 12, 3, 5).put(12).w(REQ, 12, 3, 5).put(12);
      c.w(UNBOX, 17, 3, 16, 2, EQ, 12, 17, 1).put(12).w(OINST, 12, 3, 2).put(12);
      c.w(NEWARR, 7, ints, 16, BOX, 8, 7, UNBOX, 9, 8, 64, ints, EQ, 12, 9, 7).put(12);
      c.w(LOADC, 0, 0, str, 10, RINST, 12, 10, 8).put(12).w(RINST, 12, 10, 5).put(12).w(RINST, 12, 3, 8).put(12);
      c.w(RCAST, 19, 10, 8, ISNULL, 12, 0).put(12).w(ISNULL, 12, 1).put(12).w(NOTNULL, 12, 10).put(12);
      c.w(ISNULL, 12, 20).put(12).w(NOTNULL, 12, 7).put(12).w(ISNULL, 12, 18).put(12).w(ACAST, 18, 18, ints);
      // a resource released by its last remove: its cells are reclaimed when the ref pool runs out
      c.i(21, 200).i(12, 2).w(NEWARR, 18, bytes, 12, EXEC, 6, 6, 21, 12, 18, EXEC, 6, 2, 21, 19).put(19).w(EXEC, 6, 1, 21);
      c.w(NEWARR, 13, ints, 16, NEWARR, 14, ints, 16, NEWARR, 15, ints, 16).put(13, 14, 15);
      // The offset of the loop head within routine 0, because Code holds only that routine.
      int loop = c.size();
      // Each of the 100 passes makes an object, a one-int array and a string ref and stores them
      // at index r11. That is enough to grow every pool past 64 cells.
      c.w(NEWOBJ, 17, 2, 1, PUTF, 17, 1, 11, APUT, 13, 11, 17, NEWARR, 18, ints, 6, APUT, 18, 0, 11, APUT, 14, 11, 18);
      c.w(LOADC, 0, 0, str, 19, APUT, 15, 11, 19, INC, 11, LT, 12, 11, 16, JNZ, loop >> 8, loop, 12);
      // a null (r20, r18 above) is no instance of anything and casts to any array type
      c.w(OINST, 12, 20, 2).put(12).w(RINST, 12, 20, 8).put(12).w(AINST, 12, 20, ints).put(12);
      Program.Cls a = p.cls(0).fields(1).handler(1, p.sig(), b(), b(RET));
      // put order fixes the static layout: 0-14 are the comparison and null tests, 15 is the
      // reused cell, 16-18 are the three arrays and 19-21 are the null tests.
      Engine e = run(p, m, p.sig(16, 16, 48, 48, 48, 1, 64, 48, 64, 48, 1, 1, 64, 64, 64, 1, 16, 64, 48, 48, 1), c, a);
      int[] s = statics(e);
      assertArrayEquals(new int[]{1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1}, Arrays.copyOf(s, 15));
      assertTrue("the released wrapper's cell holds a new string", e.refs[s[15]] instanceof Link);
      int[] hi = (int[]) e.arrayData[s[16]], ha = (int[]) e.arrayData[s[17]], hr = (int[]) e.arrayData[s[18]];
      HashSet<Integer> seen = new HashSet<Integer>();
      for (int i = 0; i < 100; i++) {
         assertArrayEquals(new int[]{2, i}, e.instanceFields[hi[i]]);
         assertArrayEquals(new int[]{i}, (int[]) e.arrayData[ha[i]]);
         assertEquals("s", key(e, hr[i]));
         // Each load of the same string constant must get its own ref handle.
         assertTrue(seen.add(hr[i]));
      }
      // Growing the pools keeps earlier handles valid, as the per-element checks above show.
      assertTrue(e.instanceFields.length > 64 && e.arrayData.length > 64 && e.refs.length > 64);
      assertArrayEquals(new int[]{0, 0, 0}, Arrays.copyOfRange(s, 19, 22));
      assertTrue(!GameScreen.failed);
   }

   @Test
   public void executeGroup9LogsPrintsReadsWritesBitsCopiesAndAnswersSystemQueries() throws Exception {
      Program p = new Program();
      Program.Cls m = p.cls(0);
      int bytes = p.type(4, 0, 1), ints = p.type(1, 0, 1), hello = p.string("hello"), none = p.string("X-None");
      int k1 = p.array(bytes, 2, b(0x34, 0xFF)), k2 = p.array(ints, 3, b(0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3));
      Code c = new Code().w(LOADC, 0, 0, hello, 1, EXEC, 9, 4, 1, EXEC, 9, 2, 1, EXEC, 9, 3, 2, EXEC, 9, 3, 3, NE, 5, 2, 3).put(5);
      c.w(LOADC, 0, 0, k1, 4).i(3, 0).w(EXEC, 9, 5, 4, 3, 5).put(5).i(2, -1).i(6, 0x12).w(EXEC, 9, 12, 2, 6, 5).put(5);
      // EXEC 9 11 splits 0x01020304 into a four-byte array, big-endian: 1, 2, 3, 4.
      c.i(2, 0x01020304).w(EXEC, 9, 11, 2, 14).put(14).i(2, 2).w(NEWARR, 4, bytes, 2).i(2, 5).i(3, 3).i(6, 6);
      c.w(EXEC, 9, 9, 2, 3, 4, 6).put(4).w(EXEC, 9, 15, 3, 4, 6, 5).put(5);
      c.w(LOADC, 0, 0, k2, 7, NEWARR, 8, ints, 3, BOX, 9, 7, BOX, 10, 8).i(2, 1).i(6, 0).i(3, 2);
      // EXEC 9 8 copies 2 elements from index 1 of {1, 2, 3} to index 0 of a new int[3], giving
      // {2, 3, 0}.
      c.w(EXEC, 9, 8, 9, 2, 10, 6, 3).put(8).w(LOADC, 0, 0, none, 1, EXEC, 9, 1, 1, 13).put(13).w(EXEC, 9, 7, 5).put(5);
      Engine e = run(p, m, p.sig(48, 1, 1, 64, 1, 1, 64, 64, 48, 48, 1, 1, 48, 64), c);
      int[] s = statics(e);
      assertArrayEquals(new int[]{1, -204, 0x12FF, 5, 0, 1}, new int[]{s[0], s[1], s[2], s[5], s[7], s[8]});
      // The array made from the int must carry the byte array type declared above, not just the
      // right bytes.
      assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) e.arrayData[s[3]]);
      assertEquals(bytes, e.heap.arrayCells[s[3]].type);
      assertArrayEquals(new byte[]{2, -128}, (byte[]) e.arrayData[s[4]]);
      assertArrayEquals(new int[]{2, 3, 0}, (int[]) e.arrayData[s[6]]);
      // "hello" is printed twice, so the two lines meet once newlines are dropped.
      assertTrue(out, out.replace("\n", "").contains("hellohello"));
      assertTrue(!GameScreen.failed);
   }
}
