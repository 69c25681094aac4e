package unnamed;

/**
 * A class or interface decoded by opcodes 5 and 6: its id and parent, the code segment of its
 * routines, static and instance field layouts, routines by slot and handlers by kind.
 */
public final class MethodInfo {
   public byte id;
   public byte parent;
   public short segment;
   public short interfaceCount;
   public byte[] interfaces;
   public short staticFieldCount;
   public byte[] staticFieldTypes;
   public byte[] staticFieldFlags;
   /**
    * Static values as ints, indexed by field number; the tests poll these to see how far a script
    * has got.
    */
   public int[] staticFields;
   public short routineCount;
   public RecordData[] routines;
   public short fieldCount;
   public byte[] fieldTypes;
   public byte[] fieldFlags;
   public short handlerCount;
   public RecordData[] handlers;
}
