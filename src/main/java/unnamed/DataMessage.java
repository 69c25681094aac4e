/*
 * Pooled message holding a byte payload and a one-byte tag; both constructors pass the base the
 * same code.
 */
package unnamed;

public final class DataMessage extends PooledObject {
   public byte[] data;
   public byte tag;

   public DataMessage() {
      super((byte)7);
   }

   public DataMessage(byte[] data, byte tag) {
      super((byte)7);
      this.data = data;
      this.tag = tag;
   }
}
