package unnamed;

/** A saved caller: its routine, register tags (code), registers and the pc of its call. */
public final class CallFrame {
   public RecordData routine;
   public byte[] code;
   public int[] registers;
   public int pc;

   /** Called once the engine has taken the frame back; drops the references it held. */
   public void restore() {
      routine = null;
      code = null;
      registers = null;
   }
}
