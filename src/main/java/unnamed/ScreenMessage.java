package unnamed;

/** A timer's event (native kind 16); its handlers get the timer. */
public final class ScreenMessage extends Element {
   private static final byte[] ARG_TAGS = new byte[]{48};
   public ScheduledEvent owner;

   public ScreenMessage(ScheduledEvent owner) {
      super((byte) 16, ARG_TAGS, (byte) 15);
      kind = 3;
      this.owner = owner;
   }

   protected Element duplicate(int[] msg) {
      // Every copy keeps the same timer, so the handlers of every copy get this timer.
      ScreenMessage copy = new ScreenMessage(owner);
      copyTo(copy, msg);
      return copy;
   }
}
