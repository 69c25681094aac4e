package unnamed;

/** Plain data holder: two byte arrays plus offset, width, flags and kind. */
public final class RecordData {
   public byte[] header;
   public byte[] payload;
   public int offset;
   public short width;
   public byte flags;
   /**
    * Fields are set and read by callers; nothing here checks them.
    */
   public byte kind;
}
