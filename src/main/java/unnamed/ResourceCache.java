package unnamed;

/**
 * The program's resources by id (EXECUTE group 6). A resource comes from the program itself: chunk
 * number id of /x.bin, whose first byte is its kind, or a byte array given to put. Kinds: 0 image
 * (packed image data), 1 font (packed image data with a glyph table), 2 sound (a content tag byte,
 * then the clip), 3 pictures (packed image data; a Resources set with one frame per picture).
 * Each entry counts its holders: add and retain count one more, remove one less, and the entry is
 * released at none. Entries fill entries[] from the top down, from nextIndex on.
 */
public final class ResourceCache extends PooledObject {
   public static Object[] entries;
   public static int nextIndex;
   private static int[] ids;
   private static int[] holders;

   public ResourceCache() {
      super((byte) 6);
   }

   /**
    * Only slots nextIndex to the end hold entries; -1 when the id is absent or nothing has been
    * loaded.
    */
   private static int find(int id) {
      for (int i = nextIndex; entries != null && i < entries.length; i++) {
         if (ids[i] == id) {
            return i;
         }
      }
      return -1;
   }

   public static Object get(int id) {
      int index = find(id);
      return index < 0 ? null : entries[index];
   }

   /** Loads each listed resource from its chunk, or counts one more holder of it. */
   public static void add(int[] list) {
      for (int i = 0; i < list.length; i++) {
         if (find(list[i]) >= 0) {
            retain(list[i]);
         } else {
            // The id also serves as the chunk number; byte 0 of the chunk gives the kind and the
            // rest is the data.
            byte[] chunk = Vm.state.codeSegments[list[i]];
            insert(list[i], decode(chunk[0], chunk, 1, chunk.length - 1));
         }
      }
   }

   /** Keeps exactly the listed resources: the others are released, missing ones loaded. */
   public static void store(int[] list) {
      for (int i = entries == null ? 0 : entries.length - 1; entries != null && i >= nextIndex; i--) {
         boolean kept = false;
         for (int j = 0; j < list.length; j++) {
            kept |= ids[i] == list[j];
         }
         if (!kept) {
            // drop moves the lowest entry into slot i, so slot i is looked at again.
            drop(i++);
         }
      }
      // Only ids still missing are loaded, so duplicates in list are loaded once, each with one
      // holder. Kept entries keep their holder counts.
      for (int i = 0; i < list.length; i++) {
         if (find(list[i]) < 0) {
            add(new int[]{list[i]});
         }
      }
   }

   /** Decodes the byte array behind arrayHandle as a resource of the given kind, under id. */
   public static void put(int id, int kind, int arrayHandle) {
      // arrayHandle indexes Vm.state.arrayData, and that slot must hold a byte[].
      byte[] bytes = (byte[]) Vm.state.arrayData[arrayHandle];
      int index = find(id);
      // An entry already under this id is dropped whatever its holder count; the new one starts
      // with one holder.
      if (index >= 0) {
         drop(index);
      }
      insert(id, decode(kind, bytes, 0, bytes.length));
   }

   public static void retain(int id) {
      int index = find(id);
      if (index >= 0) {
         holders[index]++;
      }
   }

   public static void remove(int id) {
      int index = find(id);
      // An unknown id does nothing. The entry goes once its count reaches zero.
      if (index >= 0 && --holders[index] <= 0) {
         drop(index);
      }
   }

   /**
    * Back to the state before the first insert; the next insert allocates new arrays.
    */
   public static void clear() {
      entries = null;
      ids = null;
      holders = null;
      nextIndex = 0;
   }

   private static Object decode(int kind, byte[] data, int offset, int length) {
      switch (kind) {
         case 0:
            return new Assets(PngDecoder.rebuildPng(data, offset, length, 0));
         case 1:
            return PngDecoder.decodeFrame(data, offset, length, 0);
         case 2: {
            // The first byte is the content tag, passed separately; the clip is everything after
            // it.
            byte[] clip = new byte[length - 1];
            System.arraycopy(data, offset + 1, clip, 0, clip.length);
            return new DataMessage(clip, data[offset]);
         }
         // Kind 3 and every unknown kind end up here. Frame i is the single triple {i, 0, 0},
         // which draws picture i at the origin.
         default: {
            java.util.Vector pictures = new java.util.Vector();
            Resources.addPictures(pictures, data, offset, length);
            Resources set = new Resources();
            set.objectTable = new Object[pictures.size()];
            pictures.copyInto(set.objectTable);
            set.shortTable = new short[set.objectTable.length][];
            for (int i = 0; i < set.shortTable.length; i++) {
               set.shortTable[i] = new short[]{(short) i, 0, 0};
            }
            return set;
         }
      }
   }

   private static void insert(int id, Object entry) {
      // When there is no free slot, the arrays grow by 8 and the old entries move up 8 slots, so
      // the free slots are at the bottom. For example, a full array of 8 becomes 16 long with its
      // entries in 8 to 15, and nextIndex is 8.
      if (entries == null || nextIndex == 0) {
         int length = entries == null ? 0 : entries.length;
         Object[] grownEntries = new Object[length + 8];
         int[] grownIds = new int[length + 8];
         int[] grownHolders = new int[length + 8];
         if (entries != null) {
            System.arraycopy(entries, 0, grownEntries, 8, length);
            System.arraycopy(ids, 0, grownIds, 8, length);
            System.arraycopy(holders, 0, grownHolders, 8, length);
         }
         entries = grownEntries;
         ids = grownIds;
         holders = grownHolders;
         nextIndex += 8;
      }
      nextIndex--;
      entries[nextIndex] = entry;
      ids[nextIndex] = id;
      holders[nextIndex] = 1;
   }

   private static void drop(int index) {
      // The lowest entry fills the gap, so the entries stay contiguous from nextIndex upward.
      // Their order is not kept.
      Vm.release(entries[index]);
      entries[index] = entries[nextIndex];
      ids[index] = ids[nextIndex];
      holders[index] = holders[nextIndex];
      entries[nextIndex] = null;
      nextIndex++;
   }
}
