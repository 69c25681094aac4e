/*
 * Unpacks a compact image container into a standard PNG for one frame, plus the tables stored
 * beside it. As rebuildPng and findChunk read it, the container is a flags byte, a frame count
 * when bit 3 is set, a 16-bit width and height, then length-prefixed chunks grouped in numbered
 * sections. Flag bit n marks section n present. Section 3 repeats until the frame chunks, counted
 * across sections 2 and 3, reach the frame count. readShapes and decodeFrame use findChunk to
 * reach sections 1 and 6.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngDecoder {
   private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   /**
    * Filled by the static initializer and used for each written chunk's check value.
    */
   private static final int[] crcTable = new int[256];

   public static byte[][] readShapes(byte[] data, int offset, int length) {
      // Bit 1 of the flags byte marks that shapes are present; otherwise null.
      if (((data[offset] & 2) != 0 ? 1 : 0) == 0) {
         return null;
      } else {
         // offset must point at the flags byte; +4 skips the section's length prefix to its count
         // byte.
         int pos = findChunk(data, offset, length, 1) + 4;
         int count = data[pos++] & 255;
         byte[][] shapes = new byte[count][];

         for(int i = 0; i < count; ++i) {
            // Shape size is 4 plus 8 per region, counted by its first byte.
            int size = 4 + (data[pos] & 255) * 8;
            // A first byte of 3 gives a 28-byte shape, copied with its 4-byte head.
            shapes[i] = new byte[size];

            for(int j = pos; j < pos + size; ++j) {
               shapes[i][j - pos] = data[j];
            }

            pos += size;
         }

         return shapes;
      }
   }

   /**
    * Codes without a case, including 3, give 0; for example 4 becomes 6 and 9 becomes 3.
    */
   public static int mapTransform(int transform) {
      switch (transform) {
         case 1:
            return 1;
         case 2:
         case 5:
         case 7:
         case 8:
         case 10:
         case 13:
         default:
            return 0;
         case 3:
            return 0;
         case 4:
            return 6;
         case 6:
            return 7;
         case 9:
            return 3;
         case 11:
            return 2;
         case 12:
            return 4;
         case 14:
            return 5;
      }
   }

   public static int readFrameWidth(byte[] data) {
      // Width is 12 bits, byte 1 then the high nibble of byte 2: bytes 15 and 160 give 250.
      return (data[1] & 255) << 4 | (data[2] & 240) >> 4;
   }

   public static int readFrameHeight(byte[] data) {
      // Height is the low nibble of byte 2 then byte 3: bytes 160 and 64 give 64.
      return (data[2] & 15) << 8 | data[3] & 255;
   }

   public static int readFlags(byte[] data) {
      return data[0] & 255;
   }

   public static TextLayout decodeFrame(byte[] data, int offset, int length, int frame) {
      byte[] png = rebuildPng(data, offset, length, frame);
      // Section 6, which rebuildPng leaves out, holds the table: a 4-byte length, then its bytes.
      int tableOffset = findChunk(data, offset, length, 6);
      int tableLength = Utils.readInt32(data, tableOffset, true);
      byte[] table = new byte[tableLength];
      System.arraycopy(data, tableOffset + 4, table, 0, tableLength);
      Assets assets = new Assets(png);
      char[] chars = readCharTable(table);
      byte[][] tables = readTables(table);
      return new TextLayout(assets, chars, tables, table[1]);
   }

   /**
    * Each entry has a 2-byte header, or 3 bytes when its first bit is set, then a 2-byte character
    * code, then 5 bytes per sub-entry, with the count in the header's last 6 bits.
    */
   private static char[] readCharTable(byte[] data) {
      int count = data[0] & 255;
      char[] chars = new char[count];
      int pos = 2;

      for(int i = 0; i < count; ++i) {
         int entryCount;
         if (readBitField(1, data, pos << 3, false) > 0) {
            entryCount = readBitField(6, data, (pos << 3) + 18, false);
            pos += 3;
         } else {
            entryCount = readBitField(6, data, (pos << 3) + 10, false);
            pos += 2;
         }

         // A zero high byte yields 65536, which the char cast drops: bytes 0 and 65 give 65601,
         // stored as character 65.
         int code = data[pos] > 0 ? data[pos] << 8 : (data[pos] + 256) * 256;
         code += data[pos + 1] >= 0 ? data[pos + 1] : data[pos + 1] + 256;
         pos += 2;
         chars[i] = (char)code;
         pos += entryCount * 5;
      }

      return chars;
   }

   /**
    * Repacks each entry as a 4-byte head (sub-entry count, advance, x offset, y offset) followed
    * by its 5-byte sub-entries.
    */
   private static byte[][] readTables(byte[] data) {
      int count = data[0] & 255;
      byte[][] tables = new byte[count][];
      int pos = 2;

      for(int i = 0; i < count; ++i) {
         int offsetX = 0;
         int offsetY = 0;
         int advance;
         int entryCount;
         // Long 24-bit header: flag, 7-bit advance, two 5-bit offsets, 6-bit count. The short
         // 16-bit form has a 9-bit advance and leaves both offsets 0.
         if (readBitField(1, data, pos << 3, false) > 0) {
            advance = readBitField(7, data, (pos << 3) + 1, false);
            offsetX = readBitField(5, data, (pos << 3) + 8, false);
            offsetY = readBitField(5, data, (pos << 3) + 13, false);
            entryCount = readBitField(6, data, (pos << 3) + 18, false);
            pos += 3;
         } else {
            advance = readBitField(9, data, (pos << 3) + 1, false);
            entryCount = readBitField(6, data, (pos << 3) + 10, false);
            pos += 2;
         }

         // Skips the character code read by readCharTable.
         pos += 2;
         int entryBytes = entryCount * 5;
         tables[i] = new byte[entryBytes + 4];
         tables[i][0] = (byte)entryCount;
         tables[i][1] = (byte)advance;
         tables[i][2] = (byte)offsetX;
         tables[i][3] = (byte)offsetY;
         System.arraycopy(data, pos, tables[i], 4, entryBytes);
         pos += entryCount * 5;
      }

      return tables;
   }

   public static Image decodeImage(byte[] data) {
      return Image.createImage(data, 0, data.length);
   }

   // Rebuilds a standard PNG stream (signature, IHDR, kept chunks with CRCs, IEND) from packed frame data.
   public static byte[] rebuildPng(byte[] data, int offset, int length, int frame) {
      int pos = offset;
      int outPos = 0;
      int chunkType = 0;
      int frameCounter = 0;
      int section = -1;
      int headerSize = 5;
      int flags;
      int frameCount;
      // Without flag bit 3 there is one frame, and the requested frame is forced to 0.
      if (((flags = data[pos++] & 255) & 8) != 0) {
         frameCount = data[pos++] & 255;
         ++headerSize;
      } else {
         frameCount = 1;
         frame = 0;
      }

      int width = (data[pos++] & 255) << 8 | data[pos++] & 255;
      int height = (data[pos++] & 255) << 8 | data[pos++] & 255;
      // Body length plus 45: signature 8, header chunk 25 (length, type, 13 bytes, CRC), closing
      // chunk 12. A dropped chunk subtracts its length prefix and data; a kept chunk adds 8 for
      // type and CRC. Length 100, a 5-byte header, one dropped 13-byte chunk and two kept give 140
      // - 17 + 16 = 139.
      int size = length - headerSize + 45;
      int scan = offset + headerSize;
      int scanSection = 0;
      int scanFrames = 0;
      int end = offset + length;

      // First pass: compute the size of the output stream.
      while(scan < end) {
         if ((flags & 1 << scanSection) != 0) {
            int chunkLength = Utils.readInt32(data, scan, true);
            if (scanSection != 4 && scanSection != 5 && (scanSection != 2 && scanSection != 3 || scanFrames != frame)) {
               size -= chunkLength + 4;
            } else {
               size += 8;
            }

            scan += chunkLength + 4;
            if (scanSection == 2 || scanSection == 3) {
               ++scanFrames;
            }
         }

         // A section whose flag bit is clear is passed over without reading.
         if (scanSection != 3 || scanFrames == frameCount) {
            ++scanSection;
         }
      }

      byte[] png = new byte[size];

      while(pos < end) {
         int skip = 0;
         int chunkLength;
         // The first iteration writes the signature and header chunk without consuming input;
         // chunkLength 13 makes the CRC cover its type and 13 data bytes.
         if (outPos == 0) {
            chunkLength = 13;
            System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
            outPos += pngSignature.length;
            System.arraycopy(Utils.intToBytes(13), 0, png, outPos, 4);
            System.arraycopy(Utils.intToBytes(1229472850), 0, png, outPos + 4, 4);
            System.arraycopy(Utils.intToBytes(width), 0, png, outPos + 8, 4);
            System.arraycopy(Utils.intToBytes(height), 0, png, outPos + 12, 4);
            outPos += 16;
            png[outPos] = 8;
            png[outPos + 1] = 3;
            png[outPos + 2] = 0;
            png[outPos + 3] = 0;
            png[outPos + 4] = 0;
            outPos += 5;
         } else {
            // section starts at -1, so the first step lands on the lowest present section.
            if (section != 3 || frameCounter == frameCount) {
               do {
                  ++section;
               } while((flags & 1 << section) == 0);
            }

            chunkLength = Utils.readInt32(data, pos, true);
            // Sections 0, 1 and 6 are always skipped, frame chunks are kept only for the requested
            // frame, and each kept section gets its own fixed type.
            if (section == 0) {
               chunkType = 1716473428;
               skip = 1;
            } else if (section == 6) {
               chunkType = 1632452934;
               skip = 1;
            } else if (section == 1) {
               chunkType = 1632452947;
               skip = 1;
            } else if (section != 2 && section != 3) {
               if (section == 4) {
                  chunkType = 1951551059;
               } else if (section == 5) {
                  chunkType = 1229209940;
               }
            } else {
               chunkType = 1347179589;
               if (frame != frameCounter) {
                  skip = 1;
               }

               ++frameCounter;
            }

            if (skip == 0) {
               System.arraycopy(data, pos, png, outPos, 4);
               pos += 4;
               outPos += 4;
               System.arraycopy(Utils.intToBytes(chunkType), 0, png, outPos, 4);
               outPos += 4;
               System.arraycopy(data, pos, png, outPos, chunkLength);
               pos += chunkLength;
               outPos += chunkLength;
            } else {
               pos += chunkLength + 4;
            }
         }

         if (skip == 0) {
            // CRC-32 over the chunk type and data just written.
            int crcStart = outPos - chunkLength - 4;
            int crcEnd = crcStart + chunkLength + 4;
            int crc = -1;

            for(int i = crcStart; i < crcEnd; ++i) {
               // Masking after the arithmetic shift acts as an unsigned shift; the result is
               // inverted before writing.
               crc = crcTable[(crc ^ png[i]) & 255] ^ crc >> 8 & 16777215;
            }

            System.arraycopy(Utils.intToBytes(~crc), 0, png, outPos, 4);
            outPos += 4;
         }
      }

      // The closing chunk has zero length and a fixed CRC, since its content never varies.
      System.arraycopy(Utils.intToBytes(0), 0, png, outPos, 4);
      System.arraycopy(Utils.intToBytes(1229278788), 0, png, outPos + 4, 4);
      System.arraycopy(Utils.intToBytes(-1371381630), 0, png, outPos + 8, 4);
      outPos += 12;
      // If the counted size and the bytes written differ, null is returned instead of a partial
      // stream.
      if (outPos != png.length) {
         return null;
      }

      return png;
   }

   /**
    * Returns the position of the wanted section's length prefix, walking sections as rebuildPng
    * does, or -1 at the end of data.
    */
   private static int findChunk(byte[] data, int offset, int length, int wantedSection) {
      int pos = offset + 5;
      int frames = 0;
      int frameCount;
      int flags;
      if (((flags = data[offset] & 255) & 8) != 0) {
         frameCount = data[offset + 1] & 255;
         ++pos;
      } else {
         frameCount = 1;
      }

      int section = 0;
      int end = offset + length;

      while(pos < end) {
         if ((flags & 1 << section) != 0) {
            if (section == wantedSection) {
               return pos;
            }

            int chunkLength = Utils.readInt32(data, pos, true);
            pos += chunkLength + 4;
            if (section == 2 || section == 3) {
               ++frames;
            }
         }

         if (section != 3 || frames == frameCount) {
            ++section;
         }
      }

      return -1;
   }

   /**
    * Bits are read most significant first; with signed set the top bit is a two's complement sign.
    * Bits 101 give 5, or -3 when signed.
    */
   public static int readBitField(int bitCount, byte[] data, int bitOffset, boolean signed) {
      int value = 0;

      for(int bit = bitOffset; bit < bitOffset + bitCount; ++bit) {
         if ((data[bit / 8] & 1 << 7 - bit % 8) != 0) {
            value |= 1 << bitCount - 1 - (bit - bitOffset);
         }
      }

      if (signed && (value & 1 << bitCount - 1) != 0) {
         value = -(~value & (1 << bitCount) - 1) - 1;
      }

      return value;
   }

   static {
      // Each entry shifts n right eight times, XOR-ing the CRC-32 polynomial whenever a one bit
      // falls out.
      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(byte k = 0; k < 8; ++k) {
            boolean lowBit = (c & 1) == 1;
            c = c >> 1 & 2147483647;
            if (lowBit) {
               c ^= -306674912;
            }
         }

         crcTable[n] = c;
      }

   }
}
