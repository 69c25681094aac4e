package unnamed;

import java.io.InputStream;

/** Binary config file loader. Parses /cfg into a typed object array (constants). */
public final class ConfigLoader {
   public static Object[] constants;
   private static char[] decodeBuffer = new char[16];
   /** Load and parse binary /cfg file into constants array. */
   public static void loadConfig() {
    try {
      InputStream stream;
      // A missing resource leaves constants unchanged.
      if((stream = "".getClass().getResourceAsStream("/cfg")) == null) return;
      // Read to the end: available() and a single read may both fall short of the file.
      java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
      for(int b; (b = stream.read()) >= 0;) read.write(b);
      byte[] buffer = read.toByteArray();
      stream.close();
      // Any error while parsing is printed and leaves the entries read so far in place.
      constants = new Object[13];
      int pos = 0;
      // Each entry: index byte, type byte, then a little-endian value.
      for(int entryCount = buffer[pos++] & 0xFF, i = 0;i < entryCount;i++) {
         int index = buffer[pos++] & 0xFF;
         switch( buffer[pos++] ) {
            case 0: constants[index] = new Byte(buffer[pos++]); break;
            // Only the high byte is not masked, so its sign carries into the result. Example:
            // bytes 0x34 0x12 give 0x1234.
            case 1: short val = (short)((buffer[pos] & 0xFF) | (buffer[pos+1] << 8)); pos += 2; constants[index] = new Short(val); break;
            case 2: int val32 = (
               (buffer[pos] & 0xFF) | ((buffer[pos+1] & 0xFF) << 8) | ((buffer[pos+2] & 0xFF) << 16) | (buffer[pos+3] << 24)
            ); pos += 4; constants[index] = new Integer(val32); break;
            // A length whose high byte is 0x80 or above comes out negative.
            case 3: int len = (buffer[pos] & 0xFF) | (buffer[pos+1] << 8); pos += 2;
               constants[index] = new String(buffer,pos,len); pos += len; break;
            // The stored value is a byte count; halving it gives the number of UTF-16 units, each
            // two bytes, low byte first.
            case 4: int charLen = ((buffer[pos] & 0xFF) | (buffer[pos+1] << 8)) >> 1; pos += 2;
               // The buffer only grows and is reused across entries.
               if(charLen > decodeBuffer.length) decodeBuffer = new char[charLen];
               int j = 0; while (j < charLen) { decodeBuffer[j] = (char)((buffer[pos] & 0xFF) | (buffer[pos+1] << 8)); j++; pos += 2; }
               constants[index] = new String(decodeBuffer, 0, charLen); break;
         }
      }
    } catch(Throwable error) { error.printStackTrace(); }
   }
}
