/*
 * Assembles program images byte by byte for the tests. sig, type, string and array add entries to
 * in-memory tables and return their 1-based ids or pool offsets. Cls collects one class's statics,
 * fields, routines and handlers, and appends every routine and handler body to one shared code
 * stream. build then encodes the classes, lays out the boot chunk from the tables, the constant
 * pool and the boot call, and writes it after the code chunk. The static helpers b and c keep only
 * an int's low byte, while k writes full ints as four bytes each.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Builds /x.bin programs: register tag tables, types, classes with their routines and handlers
 * (all code in chunk 0), constants and the boot chunk (chunk 1) that names the entry routine.
 */
final class Program {
   // Opcodes, as Engine numbers them.
   static final int SEND = 2, SUPER = 3, SPECIAL = 4, RETV = 9, RET = 10, ADD = 14, SUB = 15, MUL = 16, MOD = 17,
         DIV = 18, INC = 19, DEC = 20, AND = 21, OR = 22, XOR = 23, COM = 24, SHL = 25, SHR = 26, USHR = 27,
         BAND = 28, BOR = 29, NOT = 31, LT = 32, GT = 33, EQ = 34, NE = 35, LE = 36, GE = 37, MOVE = 38,
         NARROW = 39, ISNULL = 40, NOTNULL = 41, JMP = 42, JMPR = 43, JNZ = 44, JZ = 45, NEWARR = 51, AGET = 52,
         AAGET = 53, APUT = 54, AAPUT = 55, ALEN = 56, ACAST = 57, AINST = 58, NEWOBJ = 61, GETF = 62, PUTF = 63,
         GETS = 64, PUTS = 65, OCAST = 66, OINST = 67, REQ = 76, RNE = 77, BOX = 78, UNBOX = 79, NEWN = 80,
         GETN = 81, PUTN = 82, SYSGET = 83, SYSSET = 84, CALLN = 85, EXEC = 86, RCAST = 87, RINST = 88,
         CONST = 102, LOADC = 103;

   /**
    * Each table grows as its method is called and is copied into the boot chunk by build; each
    * counter is its entry count and also the last id handed out.
    */
   private final ByteArrayOutputStream tags = new ByteArrayOutputStream();
   private int tagCount;
   private final ByteArrayOutputStream types = new ByteArrayOutputStream();
   private int typeCount;
   private final ByteArrayOutputStream classes = new ByteArrayOutputStream();
   private int classCount;
   /**
    * Shared by all classes: bodies are appended in the order routine and handler are called, and
    * each entry stores the byte offset where its body starts.
    */
   final ByteArrayOutputStream code = new ByteArrayOutputStream();
   /**
    * The constant pool; string and array return the byte offset where their entry begins.
    */
   private final ByteArrayOutputStream constants = new ByteArrayOutputStream();

   static byte[] b(int... values) {
      byte[] bytes = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         // Keeps each value's low byte, so 0xFFFF00 gives 0x00 and -1 gives 0xFF.
         bytes[i] = (byte) values[i];
      }
      return bytes;
   }

   /** Bytes from ints (their low byte) and byte arrays. */
   static byte[] c(Object... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < parts.length; i++) {
         if (parts[i] instanceof byte[]) {
            out.write((byte[]) parts[i], 0, ((byte[]) parts[i]).length);
         } else {
            // An int part writes its low byte; any part that is neither a byte array nor an
            // Integer throws ClassCastException.
            out.write((Integer) parts[i]);
         }
      }
      return out.toByteArray();
   }

   /** LOAD_CONST of ints into registers r, r+1, ... (tag 1 registers). */
   static byte[] k(int r, int... values) {
      byte[] out = new byte[0];
      for (int i = 0; i < values.length; i++) {
         // Six bytes per value: CONST, the register, then the int high byte first. For example,
         // k(7, 304) gives 102, 7, 0, 0, 1, 48.
         out = c(out, CONST, r + i, values[i] >> 24, values[i] >> 16, values[i] >> 8, values[i]);
      }
      return out;
   }

   /** A register tag table: the tags of registers 1 to n (register 0 is always 16). */
   int sig(int... registerTags) {
      // The count is a single byte and each tag is followed by the byte 1; the returned id is
      // written as two bytes wherever it is used.
      tags.write(registerTags.length);
      for (int i = 0; i < registerTags.length; i++) {
         tags.write(registerTags[i]);
         tags.write(1);
      }
      return ++tagCount;
   }

   int type(int kind, int subtype, int dims) {
      // Three bytes per type, and ids start at 1.
      types.write(kind);
      types.write(subtype);
      types.write(dims);
      return ++typeCount;
   }

   /** A class; ids must run 1, 2, 3... in the order they are added. */
   Cls cls(int parent) {
      // encode writes the id and the parent as single bytes.
      return new Cls(++classCount, parent);
   }

   /** Adds a string constant and returns its pool offset, for LOADC. */
   int string(String value) {
      // The entry is 48, 8, a two-byte length in chars, then each char as two bytes, high byte
      // first; "|" adds 48, 8, 0, 1, 0, 124. LOADC carries the offset in two bytes, so an entry
      // must start below 65536.
      int offset = constants.size();
      constants.write(48);
      constants.write(8);
      constants.write(value.length() >> 8);
      constants.write(value.length());
      for (int i = 0; i < value.length(); i++) {
         constants.write(value.charAt(i) >> 8);
         constants.write(value.charAt(i));
      }
      return offset;
   }

   /** Adds an array constant (elements already encoded) and returns its pool offset, for LOADC. */
   int array(int type, int count, byte[] elements) {
      // The entry is 64, the type id as one byte, a two-byte element count, then the elements
      // unchanged.
      int offset = constants.size();
      constants.write(64);
      constants.write(type);
      constants.write(count >> 8);
      constants.write(count);
      constants.write(elements, 0, elements.length);
      return offset;
   }

   final class Cls {
      final int id;
      private final int parent;
      private final ByteArrayOutputStream statics = new ByteArrayOutputStream();
      private final ByteArrayOutputStream routines = new ByteArrayOutputStream();
      private final ByteArrayOutputStream fields = new ByteArrayOutputStream();
      private final ByteArrayOutputStream handlers = new ByteArrayOutputStream();
      private int staticCount, routineCount, fieldCount, handlerCount;

      Cls(int id, int parent) {
         this.id = id;
         this.parent = parent;
      }

      Cls statics(int count) {
         // Every static is declared with the same two bytes, 1 then 0, and fields use the same
         // pair.
         for (int i = 0; i < count; i++) {
            statics.write(1);
            statics.write(0);
         }
         staticCount += count;
         return this;
      }

      Cls fields(int count) {
         for (int i = 0; i < count; i++) {
            fields.write(1);
            fields.write(0);
         }
         fieldCount += count;
         return this;
      }

      /** A routine called by slot (SPECIAL); args are the registers its arguments land in. */
      Cls routine(int slot, int sig, byte[] args, byte[] body) {
         // The slot byte comes first, followed by the entry layout that handlers share.
         routines.write(slot);
         entry(routines, sig, args, body);
         routineCount++;
         return this;
      }

      /** A handler found by kind (SEND, SUPER, NEWOBJ and instance event handlers). */
      Cls handler(int kind, int sig, byte[] args, byte[] body) {
         handlers.write(kind);
         entry(handlers, sig, args, body);
         handlerCount++;
         return this;
      }

      private void entry(ByteArrayOutputStream out, int sig, byte[] args, byte[] body) {
         // Appends the body to the shared code stream and records its start as a two-byte offset.
         // Then come the signature id as two bytes, the argument count and the argument registers.
         int offset = code.size();
         code.write(body, 0, body.length);
         out.write(offset >> 8);
         out.write(offset);
         out.write(sig >> 8);
         out.write(sig);
         out.write(args.length);
         out.write(args, 0, args.length);
      }

      void encode() {
         // Writes three zero bytes, the id, the parent and a zero byte, then the four tables, each
         // led by a one-byte count. Each call appends to the Program's shared classes stream, so
         // each class is encoded once. build encodes them in array order, so the array has to list
         // the classes by id.
         classes.write(0);
         classes.write(0);
         classes.write(0);
         classes.write(id);
         classes.write(parent);
         classes.write(0);
         write(classes, staticCount, statics);
         write(classes, routineCount, routines);
         write(classes, fieldCount, fields);
         write(classes, handlerCount, handlers);
      }
   }

   private static void write(ByteArrayOutputStream out, int count, ByteArrayOutputStream body) {
      out.write(count);
      byte[] bytes = body.toByteArray();
      out.write(bytes, 0, bytes.length);
   }

   /** The whole program: chunk 0 the code, chunk 1 the boot chunk running cls.routine slot. */
   byte[] build(Cls[] all, int bootCls, int slot, int bootSig, byte[] bootCode, byte[] args) {
      // The boot chunk sections come in this order: 1 with the tag tables (two-byte count), 8 with
      // the types, 5 with the classes (one-byte count), 100 with the constant pool (two-byte
      // length), 0x5A with the boot signature, class, slot and code, then 0x5B with the boot
      // arguments.
      ByteArrayOutputStream boot = new ByteArrayOutputStream();
      boot.write(1);
      boot.write(0);
      boot.write(0);
      boot.write(tagCount >> 8);
      boot.write(tagCount);
      byte[] bytes = tags.toByteArray();
      boot.write(bytes, 0, bytes.length);
      boot.write(8);
      boot.write(0);
      boot.write(0);
      boot.write(typeCount >> 8);
      boot.write(typeCount);
      bytes = types.toByteArray();
      boot.write(bytes, 0, bytes.length);
      for (int i = 0; i < all.length; i++) {
         all[i].encode();
      }
      boot.write(5);
      boot.write(0);
      boot.write(0);
      write(boot, all.length, classes);
      bytes = constants.toByteArray();
      boot.write(100);
      boot.write(bytes.length >> 8);
      boot.write(bytes.length);
      boot.write(bytes, 0, bytes.length);
      boot.write(0x5A);
      boot.write(0);
      boot.write(0);
      boot.write(bootSig >> 8);
      boot.write(bootSig);
      boot.write(bootCls);
      boot.write(slot);
      boot.write(bootCode, 0, bootCode.length);
      boot.write(0x5B);
      boot.write(args, 0, args.length);
      ByteArrayOutputStream bin = new ByteArrayOutputStream();
      // Chunk 0 is the code and chunk 1 the boot chunk; NativesTest.run relies on this order to
      // find where the boot chunk starts.
      chunk(bin, 0, code.toByteArray());
      chunk(bin, 1, boot.toByteArray());
      return bin.toByteArray();
   }

   private static void chunk(ByteArrayOutputStream bin, int index, byte[] bytes) {
      // The header is 0x65, the index and a two-byte length, so a chunk has to stay under 65536
      // bytes.
      bin.write(0x65);
      bin.write(index);
      bin.write(bytes.length >> 8);
      bin.write(bytes.length);
      bin.write(bytes, 0, bytes.length);
   }
}
