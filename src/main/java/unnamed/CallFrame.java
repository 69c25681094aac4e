package unnamed;

/** A saved caller: its routine, register tags, registers and the pc of its call. */
public final class CallFrame {
   public RecordData routine;
   public byte[] typeTags;
   public int[] registers;
   public int pc;

   /** Called once the engine has taken the frame back; drops the references it held. */
   public void restore() {
      // These are nulled so a frame that is kept after return no longer holds the caller's arrays.
      routine = null;
      typeTags = null;
      registers = null;
   }
}
