package unnamed;

public class PooledObject {
   public short handle;
   /** Hook for subclasses; does nothing by default. */
   protected void onRelease() {}
   /** Register this object in the current object table and keep its slot index as the handle. */
   public PooledObject(byte kind) {
      Vm.current.objectTable.modified = true;
      ObjectTable table = Vm.current.objectTable;
      PooledObject self = this;
      int index;
      if (self == null) {
         index = 0;
      } else {
         // Compaction is tried first; the table only grows when that frees no slot.
         if (table.entries[table.freeHead] == null) {
            table.compact();
            // Still no free slot: grow the table by 64 entries.
            if (table.entries[table.freeHead] == null) {
               int newCapacity = table.capacity + 64;
               TableEntry[] entries = new TableEntry[newCapacity];
               // The old last slot is not copied; it is rebuilt as a free entry, and the free list
               // restarts there.
               for (int i = table.capacity - 2; i >= 0; i--) entries[i] = table.entries[i];
               for (int i = table.capacity - 1; i < newCapacity - 1; i++) {
                  entries[i] = new TableEntry();
                  entries[i].next = i + 1;
               }
               // The last entry of the new table is left null, so running out of slots is found
               // here next time.
               entries[newCapacity - 1] = null;
               table.entries = entries;
               PooledObject[] objects = new PooledObject[newCapacity];
               System.arraycopy(table.objects, 0, objects, 0, table.capacity - 1);
               table.objects = objects;
               table.owner.objectArray = table.objects;
               table.freeHead = table.capacity - 1;
               table.capacity = newCapacity;
            }
         }
         int slot = table.freeHead;
         // The slot is taken off the free list and pushed onto list 0.
         table.freeHead = table.entries[table.freeHead].next;
         table.objects[slot] = self;
         table.entries[slot].kind = kind;
         table.entries[slot].state = 0;
         table.entries[slot].next = table.listHeads[0];
         table.entries[slot].data = null;
         table.listHeads[0] = slot;
         index = slot;
      }
      // The handle is a short, so slot indexes above 32767 would wrap.
      handle = (short) index;
   }
}
