package unnamed;

/**
 * A timer (native kind 15). Once started it sits in GameCore.timerQueue, active timers first in
 * deadline order; the loop posts a copy of its element, with the timer as argument, when it is due.
 * Times are loop milliseconds, which stand still while the game is paused.
 */
public final class ScheduledEvent extends PooledObject {
   /** Released by GameCore.disposeAll with the loop's objects; nothing in the player assigns it. */
   public static ScheduledEvent pool;
   public ScreenMessage element;
   /** Finishes the timer's messages once handled. */
   public Element handler;
   /** Delay from lastFired to the next firing. */
   public int nextTime;
   public int interval;
   public boolean active;
   public boolean repeating;
   public int lastFired;
   public int kind;
   public int screenIndex;
   private boolean paused;
   private int remaining;

   public ScheduledEvent() {
      super((byte) 15);
      element = new ScreenMessage(this);
      handler = element;
      screenIndex = GameCore.activeScreen;
   }

   /** A timer of the given kind, found by thread.findTimers. */
   public ScheduledEvent(int kind, boolean repeating) {
      this();
      this.kind = kind;
      this.repeating = repeating;
   }

   private static int now() {
      // Milliseconds since GameCore.startTime, cut to an int.
      return (int) (System.currentTimeMillis() - GameCore.startTime);
   }

   public long deadline() {
      // Done in long so lastFired plus nextTime cannot overflow an int.
      return (long) lastFired + nextTime;
   }

   public boolean isActive() {
      return active;
   }

   public boolean isRepeating() {
      return repeating;
   }

   public boolean isRunning() {
      return active;
   }

   /** Fires once after delay milliseconds. */
   public void schedule(int delay) {
      schedule(delay, false);
   }

   /** Fires after delay milliseconds, and every delay milliseconds after that when repeat is set. */
   public void schedule(int delay, boolean repeat) {
      interval = delay;
      repeating = repeat;
      start();
   }

   /** (Re)starts the timer: the next firing is one period from now. */
   public void start() {
      // Read before any field changes, so the queue can be told whether the deadline moved later
      // or earlier.
      boolean wasActive = active;
      long oldDeadline = deadline();
      paused = false;
      lastFired = now();
      nextTime = interval;
      active = true;
      if (!wasActive) {
         // Removed first so a timer never sits in the queue twice.
         GameCore.timerQueue.remove(this);
         GameCore.timerQueue.add(this);
         GameCore.insertTimer(this);
      } else if (deadline() >= oldDeadline) {
         GameCore.rescheduleTimer(this);
      } else {
         GameCore.insertTimer(this);
      }
   }

   public void stop() {
      paused = false;
      if (active) {
         active = false;
         GameCore.removeTimer(this);
      }
   }

   /** Stops the timer and drops its messages still waiting in the loop's queue. */
   public void cancel() {
      stop();
      element.cancel();
   }

   /** Stops the timer, keeping the time left until its next firing for resume. */
   public void pause() {
      if (active) {
         // Read before stop, because a stopped timer that is not paused reports 0.
         int left = getRemaining();
         stop();
         // Set after stop, which clears paused.
         remaining = left;
         paused = true;
      }
   }

   public void resume() {
      if (paused) {
         int period = interval;
         // start takes interval as the first delay, so the timer first fires after what was left.
         // The real period is put back for the firings after that.
         interval = remaining;
         start();
         interval = period;
      }
   }

   public int getDelay() {
      return nextTime;
   }

   public int getPeriod() {
      return interval;
   }

   public int getRemaining() {
      if (active) {
         // Clamped at 0 once the deadline has passed.
         return (int) Math.max(0, deadline() - now());
      }
      return paused ? remaining : 0;
   }
}
