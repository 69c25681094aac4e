/*
 * Holds one String as a script string object of native kind 8, built from another Link, a
 * primitive, a char array or UTF-8 bytes, and turned back into UTF-8 bytes or chars. Queries and
 * transformations pass straight to java.lang.String on the held value, so indexes, ranges and
 * their exceptions follow String. Because append reassigns the field, every holder of the same
 * Link sees the longer text.
 */
package unnamed;

/** A script string (native kind 8). append changes it in place; the other operations make new ones. */
public final class Link extends PooledObject {
   /**
    * The only state; append is the one method that reassigns it after construction.
    */
   private String value;

   public Link(String value) {
      super((byte) 8);
      this.value = value;
   }

   public Link(Link other) {
      this(other.value);
   }

   public Link(int value) {
      this(String.valueOf(value));
   }

   public Link(char value) {
      this(String.valueOf(value));
   }

   public Link(byte value) {
      this(String.valueOf(value));
   }

   public Link(short value) {
      this(String.valueOf(value));
   }

   public Link(char[] chars) {
      this(new String(chars));
   }

   public Link(boolean value) {
      this(value ? "true" : "false");
   }

   /** Decodes UTF-8 bytes. */
   public Link(byte[] bytes) {
      this(utf8(bytes));
   }

   /**
    * The fallback to the platform default charset runs only when the runtime reports no UTF-8
    * support.
    */
   private static String utf8(byte[] bytes) {
      try {
         return new String(bytes, "UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
         return new String(bytes);
      }
   }

   /**
    * Returns the held String itself, which TextLayout.stringWidth and the tests read.
    */
   public String key() {
      return value;
   }

   /** UTF-8 bytes. */
   public byte[] toBytes() {
      try {
         return value.getBytes("UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
         return value.getBytes();
      }
   }

   public char[] toChars() {
      return value.toCharArray();
   }

   public int length() {
      return value.length();
   }

   public char charAt(int index) {
      return value.charAt(index);
   }

   public Link substring(int begin, int end) {
      return new Link(value.substring(begin, end));
   }

   public Link substring(int begin) {
      return new Link(value.substring(begin));
   }

   public int indexOf(Link text) {
      return value.indexOf(text.value);
   }

   public int indexOf(Link text, int from) {
      return value.indexOf(text.value, from);
   }

   public int indexOf(char c) {
      return value.indexOf(c);
   }

   public int indexOf(char c, int from) {
      return value.indexOf(c, from);
   }

   public void append(Link text) {
      // concat builds a new String, so a String obtained from key() earlier keeps the old text.
      value = value.concat(text.value);
   }

   /** Every occurrence of target replaced by replacement, left to right. */
   public Link replace(Link target, Link replacement) {
      // With an empty target, indexOf would match at the same index each time and from would never
      // advance, so an unchanged copy is returned instead.
      if (target.value.length() == 0) {
         return new Link(value);
      }
      StringBuffer result = new StringBuffer();
      int from = 0;
      // Matches never overlap, because the search resumes past each one: "aXbXc" with X replaced
      // by "--" gives "a--b--c", and "aaa" with "aa" replaced by "b" gives "ba".
      for (int at; (at = value.indexOf(target.value, from)) >= 0; from = at + target.value.length()) {
         result.append(value.substring(from, at)).append(replacement.value);
      }
      return new Link(result.append(value.substring(from)).toString());
   }

   public Link toLowerCase() {
      return new Link(value.toLowerCase());
   }

   public Link toUpperCase() {
      return new Link(value.toUpperCase());
   }

   public Link trim() {
      return new Link(value.trim());
   }
}
