/*
 * Holds the static state GameScreen shares for the loading strip (ready flags, text, its layout,
 * rectangle, background colour) and a random source. It also has helpers for big-endian integers,
 * bit fields read and written most significant bit first, and opening a link through the platform.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;

public final class Utils {
   public static boolean ready;
   public static Link textItem;
   public static TextLayout textFont;
   public static Rect viewport;
   public static int backgroundColor;
   public static boolean textReady;
   public static boolean drawReady;
   public static Random random;

   /**
    * Big-endian: 258 becomes 0, 0, 1, 2.
    */
   public static byte[] intToBytes(int value) {
      byte[] bytes = new byte[4];

      for(int i = 3; i >= 0; --i) {
         bytes[i] = (byte)value;
         value >>= 8;
      }

      return bytes;
   }

   public static int readInt32(byte[] data, int offset, boolean bigEndian) {
      int value = 0;

      // The first byte is most significant, so 0, 0, 1, 2 reads back as 258.
      for(int i = offset; i < offset + 4; ++i) {
         value |= (data[i] & 255) << (3 - (i - offset) << 3);
      }

      return value;
   }

   public static int readBits(int bitCount, byte[] data, int bitOffset) {
      int value = 0;

      for(int bit = bitOffset; bit < bitOffset + bitCount; ++bit) {
         if ((data[bit >> 3] & 1 << (7 - bit & 7)) != 0) {
            value |= 1 << bitCount - 1 - (bit - bitOffset);
         }
      }

      return value;
   }

   public static void writeBits(int value, int bitCount, byte[] data, int bitOffset) {
      for(int i = 0; i < bitCount; ++i) {
         if ((value & 1 << bitCount - 1 - i) != 0) {
            // Sets or clears only the target bit, leaving the rest of each byte unchanged.
            data[bitOffset + i >> 3] |= 1 << (7 - (bitOffset + i) & 7);
         } else {
            data[bitOffset + i >> 3] &= ~(1 << (7 - (bitOffset + i) & 7));
         }
      }

   }

   // Returns 0 if nothing was opened, 1 if the request succeeded, 2 on error.
   public static int openLink(Link link) {
      int result = 0;

      try {
         if (AEEMidlet.instance.platformRequest(link.key())) {
            result = 1;
         }
      } catch (ConnectionNotFoundException e) {
         result = 2;
      } catch (Throwable t) {
         result = 2;
      }

      return result;
   }
}
