package unnamed;

/**
 * The engine's heap: three pools of cells, one each for register tag 16 (script instances), 48
 * (native objects, allocated by PooledObject) and 64 (arrays). A handle is a slot index; slot 0 is
 * never handed out, so handle 0 reads as null. Free slots are chained through Cell.next. A new cell's
 * level is the allocating call depth, stores lower it, and -1 marks a released cell that
 * compact() reclaims.
 */
public final class HandlePool {
   public Engine engine;
   public Cell[] instanceCells;
   public Cell[] refCells;
   public Cell[] arrayCells;
   public int[][] instanceData;
   public Object[] refData;
   public Object[] arrayData;
   /** Size of the ref pool; its last cell is left null to mark the end of the free list. */
   public int capacity;
   public int freeHead;
   /** Head of the list of ref cells handed out since the last compact, chained through id. */
   public int[] listHeads = new int[1];
   public boolean modified;
   private int instanceFree;
   private int arrayFree;

   public HandlePool(int instances, int refs, int arrays) {
      instanceCells = newCells(instances);
      instanceData = new int[instances][];
      instanceFree = 1;
      arrayCells = newCells(arrays);
      arrayData = new Object[arrays];
      arrayFree = 1;
      capacity = refs;
      refCells = new Cell[refs];
      // refs must be at least 2. Only refs - 1 cells are made, and the last slot stays null.
      System.arraycopy(newCells(refs - 1), 0, refCells, 0, refs - 1);
      // newCells ended the chain at 0. This points the last real cell at the null end slot
      // instead.
      refCells[refs - 2].next = refs - 1;
      refData = new Object[refs];
      freeHead = 1;
   }

   /** New cells, each chained to the next; the last ends the chain at 0. */
   private static Cell[] newCells(int length) {
      Cell[] cells = new Cell[length];
      for (int i = 0; i < length; i++) {
         cells[i] = new Cell();
         cells[i].next = i + 1 < length ? i + 1 : 0;
      }
      // Slot 0 never links onward, and every free head starts at 1, so handle 0 is never handed
      // out.
      cells[0].next = 0;
      return cells;
   }

   /** The cells followed by 64 new ones, chained from the first new one to 0. */
   private static Cell[] grown(Cell[] cells) {
      Cell[] more = newCells(cells.length + 64);
      // The copy overwrites the chain links of the old slots, so only the new slots' chain is
      // kept.
      System.arraycopy(cells, 0, more, 0, cells.length);
      return more;
   }

   /** A new script instance of the given class with the given number of int slots. */
   public int allocate(byte type, int slots) {
      // When the free list is empty, 64 slots are added. The engine holds its own reference to the
      // data array, so it is given the new one too.
      if (instanceFree == 0) {
         int old = instanceCells.length;
         instanceCells = grown(instanceCells);
         int[][] data = new int[old + 64][];
         System.arraycopy(instanceData, 0, data, 0, old);
         instanceData = data;
         engine.instanceFields = data;
         // The first new slot becomes the head of the free list.
         instanceFree = old;
      }
      int handle = instanceFree;
      instanceFree = instanceCells[handle].next;
      instanceData[handle] = new int[slots];
      take(instanceCells[handle], type);
      return handle;
   }

   /** Registers a Java array under the given type-table index and returns its handle. */
   public int allocate(byte type, Object array) {
      if (arrayFree == 0) {
         int old = arrayCells.length;
         arrayCells = grown(arrayCells);
         Object[] data = new Object[old + 64];
         System.arraycopy(arrayData, 0, data, 0, old);
         arrayData = data;
         engine.arrayData = data;
         arrayFree = old;
      }
      int handle = arrayFree;
      arrayFree = arrayCells[handle].next;
      arrayData[handle] = array;
      take(arrayCells[handle], type);
      return handle;
   }

   private void take(Cell cell, byte type) {
      modified = true;
      cell.type = type;
      // The level is the allocating call depth, or 0 when no engine is attached yet.
      cell.level = (short) (engine == null ? 0 : engine.callDepth);
      cell.wrapper = null;
   }

   /** Frees an instance slot (ObjectRef type 16). */
   public void freeInstance(int handle) {
      // Handle 0 and a slot that is already free are ignored, so freeing twice changes nothing.
      if (handle != 0 && instanceData[handle] != null) {
         instanceData[handle] = null;
         clear(instanceCells[handle]).next = instanceFree;
         instanceFree = handle;
      }
   }

   /** Frees an array slot (ObjectRef type 64). */
   public void freeArray(int handle) {
      if (handle != 0 && arrayData[handle] != null) {
         arrayData[handle] = null;
         clear(arrayCells[handle]).next = arrayFree;
         arrayFree = handle;
      }
   }

   private static Cell clear(Cell cell) {
      cell.level = 0;
      cell.type = 0;
      cell.wrapper = null;
      return cell;
   }

   /**
    * Reclaims every released cell (level -1) of the three pools and rebuilds list 0 from the native
    * objects still alive. PooledObject calls it before growing the ref pool; the loop's 2-second gc
    * timer calls it too.
    */
   public void compact() {
      listHeads[0] = 0;
      // The walk runs downwards so the free list and list 0 both come out in ascending order. It
      // skips the null end slot at capacity - 1 and slot 0.
      for (int i = capacity - 2; i >= 1; i--) {
         Cell cell = refCells[i];
         if (cell.level == -1) {
            refData[i] = null;
            clear(cell).next = freeHead;
            freeHead = i;
         } else if (refData[i] != null) {
            cell.next = listHeads[0];
            listHeads[0] = i;
         }
      }
      for (int i = instanceCells.length - 1; i >= 1; i--) {
         if (instanceCells[i].level == -1) {
            // freeInstance ignores slots whose data is already null.
            freeInstance(i);
         }
      }
      for (int i = arrayCells.length - 1; i >= 1; i--) {
         if (arrayCells[i].level == -1) {
            freeArray(i);
         }
      }
      modified = false;
   }
}
