package unnamed;

/**
 * A screen sprite (native kind 17), made by thread.addSprite and painted by GameCore.renderSprites:
 * its paint handlers (registered on factory) record into its DrawBuffer, which the loop replays.
 */
public final class Sprite2 extends PooledObject {
   /** Soft key labels and hints, from /cfg entries 10 and 11. */
   public static String[] labels = new String[2];
   public static String[] hints = new String[2];
   /** Released by GameCore.disposeAll with the loop's objects; nothing in the player assigns it. */
   public static Sprite2 spritePool;
   public boolean visible = true;
   /** Background fill colour; 0xFF00FF means none. */
   public int colorKey = 0xFF00FF;
   public int layer;
   public Rect bounds;
   public DrawBuffer spriteState;
   public int frameIndex;
   /** Template of the paint event: its handlers get (sprite, DrawBuffer, clip). */
   public PaintMessage factory;
   /** Template of the input event: its handlers get (key, repeated, count). */
   public InputMessage inputMessage;
   public boolean focusable = true;
   /** Repaints the sprite's area (posted when it is removed) and finishes its messages. */
   public PaintMessage handler;

   public Sprite2(Rect bounds) {
      super((byte) 17);
      this.bounds = bounds;
      spriteState = new DrawBuffer();
      factory = new PaintMessage(this);
      inputMessage = new InputMessage(this);
      // Made with no target so it takes no snapshot. It shares the sprite's own bounds object and
      // repaints wherever the sprite is at the time, unlike factory, which copied its bounds at
      // construction.
      handler = new PaintMessage(null);
      handler.target = this;
      handler.bounds = bounds;
   }

   /** Posts an input event for a key press. */
   public void apply(int key, boolean repeated, int count) {
      // A null inputMessage means key presses post nothing.
      if (inputMessage != null) {
         // The repeat flag travels as 1 or 0.
         GameCore.postMessage(inputMessage.duplicate(new int[]{key, repeated ? 1 : 0, count}));
      }
   }

   public void setFrame(int frame) {
      frameIndex = frame;
   }
}
