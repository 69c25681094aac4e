package unnamed;

/** A sprite's key event (native kind 12); its handlers get the key, the repeat flag and the count. */
public final class InputMessage extends Element {
   private static final byte[] ARG_TAGS = new byte[]{1, 2, 1};
   public Sprite2 target;

   public InputMessage(Sprite2 target) {
      super((byte) 12, ARG_TAGS, (byte) 17);
      kind = 2;
      this.target = target;
   }

   /**
    * The copy targets the same sprite as this template; msg carries the key, repeat flag and
    * count.
    */
   protected Element duplicate(int[] msg) {
      InputMessage copy = new InputMessage(target);
      copyTo(copy, msg);
      return copy;
   }
}
