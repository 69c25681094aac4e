package unnamed;

/**
 * A set of pictures and frames (native kind 18). objectTable holds the pictures; frame i
 * (shortTable[i]) is a list of (picture index, x, y) triples; dataTable is a short table the script
 * keeps with them. data is the set loaded last.
 */
public final class Resources extends PooledObject {
   public static Resources data;
   public short[][] shortTable;
   public Object[] objectTable;
   public short[] dataTable;

   public Resources() {
      super((byte) 18);
   }

   /**
    * A set with source's tables in which every entry of objectTable is a picture: packed image data
    * (a byte array) gives its pictures, or the whole image when it has none, and an image gives a
    * picture of itself.
    */
   public static Resources load(Resources source) {
      Resources set = new Resources();
      // The tables are shared with source, not copied.
      set.shortTable = source.shortTable;
      set.dataTable = source.dataTable;
      java.util.Vector pictures = new java.util.Vector();
      for (int i = 0; source.objectTable != null && i < source.objectTable.length; i++) {
         Object entry = source.objectTable[i];
         // A byte[] entry can add several pictures, which shifts the index of every later entry in
         // objectTable.
         if (entry instanceof byte[]) {
            addPictures(pictures, (byte[]) entry, 0, ((byte[]) entry).length);
         } else if (entry instanceof Assets) {
            pictures.addElement(new Sprite((Assets) entry, null));
         } else {
            pictures.addElement(entry);
         }
      }
      set.objectTable = new Object[pictures.size()];
      pictures.copyInto(set.objectTable);
      // The set loaded last also becomes Resources.data.
      data = set;
      return set;
   }

   /** Adds the pictures of packed image data: one per shape, or the whole image when it has none. */
   static void addPictures(java.util.Vector pictures, byte[] packed, int offset, int length) {
      Assets image = new Assets(PngDecoder.rebuildPng(packed, offset, length, 0));
      byte[][] shapes = PngDecoder.readShapes(packed, offset, length);
      // A null from readShapes means the image has no shapes.
      if (shapes == null) {
         pictures.addElement(new Sprite(image, null));
      } else {
         for (int i = 0; i < shapes.length; i++) {
            pictures.addElement(new Sprite(image, shapes[i]));
         }
      }
   }

   public void draw(int frame, DrawBuffer buffer) {
      draw(frame, buffer, null);
   }

   /** Records frame's pictures into buffer, moved by at's position when at is given. */
   public void draw(int frame, DrawBuffer buffer, Rect at) {
      short[] parts = shortTable[frame];
      // One or two values left over after the last full triple are ignored.
      for (int i = 0; i + 2 < parts.length; i += 3) {
         buffer.drawPicture((Sprite) objectTable[parts[i]], parts[i + 1] + (at == null ? 0 : at.x),
               parts[i + 2] + (at == null ? 0 : at.y), 255, 0);
      }
   }

   /** The area that part number part of frame covers, or null when there is no such part. */
   public Rect getBounds(int frame, int part) {
      short[] parts = shortTable[frame];
      // A frame of 6 shorts has parts 0 and 1; any other part gives null. frame itself must exist.
      if (part < 0 || part * 3 + 2 >= parts.length) {
         return null;
      }
      Sprite picture = (Sprite) objectTable[parts[part * 3]];
      return new Rect(parts[part * 3 + 1], parts[part * 3 + 2], picture.width, picture.height);
   }
}
