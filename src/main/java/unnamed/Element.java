package unnamed;

/**
 * An event (native kind 11, and the base of the loop's messages). A script registers handlers on
 * it (CALL_NATIVE 6 and 9) and posts it; the loop copies templates with duplicate, runs a copy's
 * handlers through Engine.dispatchEvent with the copy's arguments, then hands the copy to its
 * owner's dispatch, which releases it.
 */
public class Element extends PooledObject {
   /** Dispatch kind: 0 screen, 1 paint, 2 input, 3 timer, 4 gc, 5 idle, 6 system. */
   public int kind;
   public int screen;
   public int[] ids;
   public RecordData[] routines;
   public int count;
   public int[] argValues;
   public int argCount;
   public byte[] argTags;
   public byte raiser;
   public boolean enabled = true;
   /** The copies made by duplicate and not yet dispatched; cursor counts them. */
   protected Element[] copies;
   protected int cursor;
   private Element source;

   public Element() {
      this((byte) 11, null, (byte) 0);
   }

   protected Element(byte poolKind, byte[] argTags, byte raiser) {
      super(poolKind);
      this.argTags = argTags;
      this.raiser = raiser;
      // The screen is taken at construction, so it is the one that was active then.
      screen = GameCore.activeScreen;
   }

   /** Makes room for n more handlers. */
   public void grow(int n) {
      int length = ids == null ? 0 : ids.length;
      int[] newIds = new int[length + n];
      RecordData[] newRoutines = new RecordData[length + n];
      if (ids != null) {
         System.arraycopy(ids, 0, newIds, 0, length);
         System.arraycopy(routines, 0, newRoutines, 0, length);
      }
      ids = newIds;
      routines = newRoutines;
   }

   /** A copy of this event carrying msg as its arguments. */
   protected Element duplicate(int[] msg) {
      Element copy = new Element();
      copyTo(copy, msg);
      return copy;
   }

   /** Gives dst this event's kind, screen and handlers (none while disabled) and msg as arguments. */
   protected void copyTo(Element dst, int[] msg) {
      dst.kind = kind;
      dst.screen = screen;
      // The handler arrays are shared with the template, not copied. A later grow gives the
      // template new arrays while the copy keeps the old ones.
      dst.ids = ids;
      dst.routines = routines;
      // A disabled template gives copies a count of 0, so they run no handlers.
      dst.count = enabled ? count : 0;
      dst.argValues = msg;
      dst.argCount = msg.length;
      dst.source = this;
      // The copies array grows to cursor + 4, for example from 4 slots to 8.
      if (copies == null || cursor == copies.length) {
         Element[] grown = new Element[cursor + 4];
         if (copies != null) {
            System.arraycopy(copies, 0, grown, 0, cursor);
         }
         copies = grown;
      }
      copies[cursor++] = dst;
   }

   /** Finishes a message once the loop has handled it: a copy is released, anything else kept. */
   public void dispatch(Element message) {
      Element owner = message.source;
      // A message with no source, such as a template posted itself, is not released.
      if (owner != null) {
         for (int i = 0; i < owner.cursor; i++) {
            if (owner.copies[i] == message) {
               // The last copy fills the hole, so the order of copies is not kept.
               owner.copies[i] = owner.copies[--owner.cursor];
               owner.copies[owner.cursor] = null;
               break;
            }
         }
         Vm.release(message);
      }
   }

   /** Drops every handler. */
   public void clear() {
      // Only the count changes; the handler arrays keep their length and contents.
      count = 0;
   }

   /** Drops the handler registered last. */
   public void remove() {
      if (count > 0) {
         count--;
      }
   }

   /** Runs the handlers now, with this event's own arguments. */
   public void fire() {
      if (enabled) {
         // Vm.ip is saved and put back around the handlers, so the current script continues from
         // where it called fire.
         int ip = Vm.ip;
         Vm.state.dispatchEvent(this);
         Vm.ip = ip;
      }
   }

   public void enable() {
      enabled = true;
   }

   public void disable() {
      enabled = false;
   }

   /** Queues this event for the loop. */
   public void post() {
      if (enabled) {
         GameCore.postMessage(this);
      }
   }

   /**
    * Takes this event, as post queued it, and its copies out of the loop's queue, and releases the
    * copies.
    */
   public void cancel() {
      // A capacity of cursor + 1 holds this event and all its copies without growing.
      CircularQueue pending = new CircularQueue(cursor + 1);
      pending.add(this);
      for (int i = 0; i < cursor; i++) {
         pending.add(copies[i]);
      }
      if (GameCore.instance != null) {
         GameCore.drainQueue(pending);
      }
      // The copies are released even when there is no loop whose queue could be drained.
      while (cursor > 0) {
         Vm.release(copies[--cursor]);
         copies[cursor] = null;
      }
   }
}
