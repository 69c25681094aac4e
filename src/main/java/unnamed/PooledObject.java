/*
 * Base class for engine objects that are reached by number. The constructor takes a slot from the
 * current heap's free list, stores the object and its kind there, links the slot into list 0 and
 * keeps the slot index as handle.
 */
package unnamed;

public class PooledObject {
   public short handle;
   /** Hook for subclasses; does nothing by default. */
   protected void onRelease() {}
   /** Register this object in the current object table and keep its slot index as the handle. */
   public PooledObject(byte kind) {
      Vm.state.heap.modified = true;
      HandlePool table = Vm.state.heap;
      PooledObject self = this;
      int index;
      if (self == null) {
         index = 0;
      } else {
         // A null cell at freeHead marks an exhausted free list.
         if (table.refCells[table.freeHead] == null) {
            table.compact();
            // Still no free slot: grow the table by 64 entries.
            if (table.refCells[table.freeHead] == null) {
               // Example: a capacity of 64 becomes 128; cells 0 to 62 are kept, 63 to 126 become
               // new linked free cells, 127 stays null as the end marker, and freeHead becomes 63.
               int newCapacity = table.capacity + 64;
               Cell[] entries = new Cell[newCapacity];
               for (int i = table.capacity - 2; i >= 0; i--) entries[i] = table.refCells[i];
               for (int i = table.capacity - 1; i < newCapacity - 1; i++) {
                  entries[i] = new Cell();
                  entries[i].next = i + 1;
               }
               entries[newCapacity - 1] = null;
               table.refCells = entries;
               Object[] objects = new Object[newCapacity];
               System.arraycopy(table.refData, 0, objects, 0, table.capacity - 1);
               table.refData = objects;
               // The engine keeps its own reference to the array, which must follow the new one.
               table.engine.refs = table.refData;
               table.freeHead = table.capacity - 1;
               table.capacity = newCapacity;
            }
         }
         int slot = table.freeHead;
         table.freeHead = table.refCells[table.freeHead].next;
         table.refData[slot] = self;
         table.refCells[slot].type = kind;
         table.refCells[slot].level = 0;
         // The slot leaves the free list, and its next field now links it into list 0.
         table.refCells[slot].next = table.listHeads[0];
         table.refCells[slot].wrapper = null;
         table.listHeads[0] = slot;
         index = slot;
      }
      handle = (short) index;
   }
}
