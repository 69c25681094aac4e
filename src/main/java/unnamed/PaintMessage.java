package unnamed;

/** A paint request (native kind 13): the area to repaint and the sprite it concerns. */
public final class PaintMessage extends Element {
   private static final byte[] ARG_TAGS = new byte[]{48, 48, 48};
   public Rect bounds;
   public Sprite2 target;

   /** A request to repaint the sprite's area as it is now. */
   public PaintMessage(Sprite2 target) {
      super((byte) 13, ARG_TAGS, (byte) 17);
      kind = 1;
      this.target = target;
      if (target != null) {
         // A copy, so moving the sprite later leaves the requested area as it was. A null target
         // leaves bounds null.
         bounds = new Rect(target.bounds);
      }
   }

   protected Element duplicate(int[] msg) {
      // Built with no target so no new Rect is made; the copy shares this message's bounds object.
      PaintMessage copy = new PaintMessage(null);
      copy.target = target;
      copy.bounds = bounds;
      copyTo(copy, msg);
      return copy;
   }
}
