package unnamed;

import java.util.Random;

/** A random number generator (native kind 21), seeded by the clock or by the script. */
public final class RandomSource extends PooledObject {
   public Random random;

   public RandomSource() {
      super((byte) 21);
      random = new Random();
   }

   public RandomSource(int seed) {
      super((byte) 21);
      // The same seed always gives the same sequence, as java.util.Random guarantees.
      random = new Random(seed);
   }
}
