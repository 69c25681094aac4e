package unnamed;

import java.util.Vector;

/** Ring buffer over a Vector of fixed size; add grows it, get and set count from the head. */
public final class CircularQueue {
   public Vector items;
   public int head;
   public int tail;
   public int size;
   public int capacity;

   public CircularQueue(int capacity) {
      this.capacity = capacity;
      items = new Vector(capacity);
      items.setSize(capacity);
   }

   public void add(Object item) {
      // A full queue has head equal to tail. Capacity becomes 2n + 1, so 4 becomes 9, and a queue
      // made with capacity 0 grows to 1 on its first add.
      if (size == capacity) {
         // Rebuilt in queue order, so head starts again at 0.
         Vector grown = new Vector(capacity * 2 + 1);
         grown.setSize(capacity * 2 + 1);
         for (int i = 0; i < size; i++) {
            grown.setElementAt(get(i), i);
         }
         items = grown;
         capacity = capacity * 2 + 1;
         head = 0;
         tail = size;
      }
      items.setElementAt(item, tail);
      tail = (tail + 1) % capacity;
      size++;
   }

   /** Takes the head item off, or returns null when the queue is empty. */
   public Object poll() {
      if (size == 0) {
         return null;
      }
      Object item = items.elementAt(head);
      // Nulling the slot lets the taken item be collected.
      items.setElementAt(null, head);
      head = (head + 1) % capacity;
      size--;
      return item;
   }

   /**
    * index counts from the head and must be below size; nothing here checks it.
    */
   public Object get(int index) {
      return items.elementAt((head + index) % capacity);
   }

   public void set(int index, Object item) {
      items.setElementAt(item, (head + index) % capacity);
   }

   /** Removes the first occurrence of item, shifting the later items down; false if absent. */
   public boolean remove(Object item) {
      for (int i = 0; i < size; i++) {
         if (get(i) == item) {
            for (int j = i + 1; j < size; j++) {
               set(j - 1, get(j));
            }
            // After the shift, the last item sits in two slots. Stepping tail back and nulling
            // that slot drops the duplicate.
            tail = (tail + capacity - 1) % capacity;
            items.setElementAt(null, tail);
            size--;
            return true;
         }
      }
      return false;
   }
}
