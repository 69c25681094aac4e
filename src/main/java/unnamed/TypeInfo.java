package unnamed;

/** One row of the type table decoded by opcode 8: element kind, subtype and dimension count. */
public final class TypeInfo {
   public byte kind;
   public byte subtype;
   public byte dims;
}
