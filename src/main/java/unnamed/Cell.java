package unnamed;

/**
 * Plain record with an id, kind, flags and a link.
 */
public final class Cell {
   public int id;
   public short kind;
   public byte flags;
   public ObjectRef wrapper;
}
