package unnamed;

/** A routine or handler record: register tags, argument registers, offset, segment, owner and kind. */
public final class RecordData {
   public byte[] typeTags;
   public byte[] argRegisters;
   public int offset;
   public short segment;
   public byte owner;
   /**
    * Fields are set and read by callers; nothing here checks them.
    */
   public byte kind;
}
