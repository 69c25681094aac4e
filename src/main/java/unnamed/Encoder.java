/*
 * The constructor hashes the text's bytes once through md5 and keeps the 16 result bytes. digest
 * hands out a fresh copy, so callers cannot change the stored value. matches compares a candidate
 * with it byte by byte.
 */
package unnamed;

/** An MD5 digest of a string's UTF-8 bytes (native kind 19); CLDC has no MessageDigest. */
public final class Encoder extends PooledObject {
   /**
    * Rotation amounts by round: row i >> 4 holds the four shifts that repeat through that round's
    * 16 steps.
    */
   private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
   private static final int[] SINES = new int[64];
   private final byte[] digest;

   static {
      for (int i = 0; i < 64; i++) {
         // Each entry is the integer part of |sin(i + 1)| * 2^32, taken through long so that
         // values above Integer.MAX_VALUE wrap into the int's sign bit.
         SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
      }
   }

   public Encoder(Link text) {
      super((byte) 19);
      digest = md5(text.toBytes());
   }

   public byte[] digest() {
      byte[] copy = new byte[16];
      System.arraycopy(digest, 0, copy, 0, 16);
      return copy;
   }

   public boolean matches(byte[] other) {
      if (other == null || other.length != 16) {
         return false;
      }
      for (int i = 0; i < 16; i++) {
         if (other[i] != digest[i]) {
            return false;
         }
      }
      return true;
   }

   private static byte[] md5(byte[] message) {
      // Room for the message, the 0x80 marker and an 8-byte length, rounded up to 64-byte blocks:
      // 55 bytes give (55 + 8) / 64 + 1 = 1 block, and 56 bytes give 2.
      int blocks = (message.length + 8) / 64 + 1;
      byte[] padded = new byte[blocks * 64];
      System.arraycopy(message, 0, padded, 0, message.length);
      padded[message.length] = (byte) 0x80;
      long bits = (long) message.length * 8;
      for (int i = 0; i < 8; i++) {
         padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
      }
      int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
      int[] words = new int[16];
      for (int block = 0; block < blocks; block++) {
         for (int i = 0; i < 16; i++) {
            int at = block * 64 + i * 4;
            // Little-endian word; the top byte needs no mask because the shift by 24 pushes its
            // sign extension out.
            words[i] = padded[at] & 0xFF | (padded[at + 1] & 0xFF) << 8 | (padded[at + 2] & 0xFF) << 16 | padded[at + 3] << 24;
         }
         int a = state[0], b = state[1], c = state[2], d = state[3];
         for (int i = 0; i < 64; i++) {
            int f;
            int g;
            if (i < 16) {
               f = b & c | ~b & d;
               g = i;
            } else if (i < 32) {
               f = d & b | ~d & c;
               g = (5 * i + 1) & 15;
            } else if (i < 48) {
               f = b ^ c ^ d;
               g = (3 * i + 5) & 15;
            } else {
               f = c ^ (b | ~d);
               g = (7 * i) & 15;
            }
            int sum = a + f + SINES[i] + words[g];
            // For example, step 17 uses row 1, column 1, which is a shift of 12.
            int shift = SHIFTS[(i >> 4) * 4 + (i & 3)];
            a = d;
            d = c;
            c = b;
            b += sum << shift | sum >>> (32 - shift);
         }
         state[0] += a;
         state[1] += b;
         state[2] += c;
         state[3] += d;
      }
      byte[] out = new byte[16];
      for (int i = 0; i < 16; i++) {
         // The state words are written out little-endian, state[0] first.
         out[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
      }
      return out;
   }
}
