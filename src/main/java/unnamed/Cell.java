package unnamed;

/**
 * A heap slot's record: the next slot in its chain, its level, its type and its wrapper.
 */
public final class Cell {
   public int next;
   public short level;
   public byte type;
   public ObjectRef wrapper;
}
