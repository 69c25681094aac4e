package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound clock (EXECUTE group 0x17): DataMessage clips are scheduled at a clock time and played
 * through MMAPI once advance brings the clock there. A clip's tag names its content type (TYPES).
 * Its phase: 100 not scheduled, 101 waiting, 102 playing, 103 stopped, 104 finished, 105 failed
 * (no player for it on this device).
 */
public final class Clock {
   private static final String[] TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/x-tone-seq"};
   /** Level 0 to 100 given to every player. */
   public static int volume = 100;
   /** Milliseconds one advance step moves the clock; /cfg entry 8. */
   public static int frameMillis = 100;
   /** Below 0 while a pause of the game holds the clock stopped; start clears it. */
   public static int pauseDepth;
   private static int now;
   private static boolean running;
   private static final Vector entries = new Vector();

   /** One scheduled clip. */
   private static final class Entry {
      DataMessage clip;
      int at;
      int loops = 1;
      int phase = 101;
      Player player;
   }

   private static Entry entry(DataMessage clip) {
      for (int i = 0; i < entries.size(); i++) {
         if (((Entry) entries.elementAt(i)).clip == clip) {
            return (Entry) entries.elementAt(i);
         }
      }
      return null;
   }

   /** Schedules the clip behind clipHandle at clock time at (ms), played loops times (-1 for ever). */
   public static void schedule(int clipHandle, int at, int loops) {
      DataMessage clip = (DataMessage) Vm.state.refs[clipHandle];
      // A clip that is scheduled again keeps its entry and player. Its time, count and phase are
      // reset to waiting, but the new loops value reaches only a player made later.
      Entry entry = entry(clip);
      if (entry == null) {
         entry = new Entry();
         entry.clip = clip;
         entries.addElement(entry);
      }
      entry.at = at;
      entry.loops = loops;
      entry.phase = 101;
   }

   public static void start() {
      running = true;
      // start resumes only clips that stop left stopped (103). Waiting clips still wait for
      // advance.
      pauseDepth = 0;
      for (int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry) entries.elementAt(i);
         if (entry.phase == 103) {
            play(entry);
         }
      }
   }

   /** Moves the clock on by steps frames and starts every clip that is then due. */
   public static void advance(int steps) {
      // Time does not move while the clock is stopped or paused, so at is measured in advanced
      // clock time, not wall time.
      if (!running || pauseDepth < 0) {
         return;
      }
      // With frameMillis 100, advance(3) moves the clock on by 300 ms.
      now += steps * frameMillis;
      for (int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry) entries.elementAt(i);
         if (entry.phase == 101 && entry.at <= now) {
            play(entry);
         }
      }
   }

   private static void play(Entry entry) {
      try {
         if (entry.player == null) {
            // The player is made once and then reused. A negative tag gives a negative index, and
            // that throw ends in the catch, which marks the clip failed (105).
            entry.player = Manager.createPlayer(new ByteArrayInputStream(entry.clip.data), TYPES[entry.clip.tag % TYPES.length]);
            entry.player.realize();
            // MMAPI rejects a loop count of 0, so 0 is played once.
            entry.player.setLoopCount(entry.loops == 0 ? 1 : entry.loops);
         }
         // Volume is set on every start, so a change to volume reaches a clip when it is next
         // started.
         VolumeControl control = (VolumeControl) entry.player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume);
         }
         entry.player.start();
         entry.phase = 102;
      } catch (Throwable e) {
         entry.phase = 105;
      }
   }

   /** Stops the clock and every playing clip. */
   public static void stop() {
      running = false;
      for (int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry) entries.elementAt(i);
         if (entry.phase == 102) {
            try {
               // A stop that throws still marks the clip stopped, so start will try it again.
               entry.player.stop();
            } catch (Throwable e) {
            }
            entry.phase = 103;
         }
      }
   }

   /** Closes the clips that have finished and forgets them; the loop's idle timer calls it. */
   public static void reset() {
      // The loop walks backwards so that removing an entry does not skip the next one. refresh
      // runs first so that a clip which ended by itself is counted here.
      for (int i = entries.size() - 1; i >= 0; i--) {
         Entry entry = (Entry) entries.elementAt(i);
         if (refresh(entry) == 104 || entry.phase == 105) {
            if (entry.player != null) {
               entry.player.close();
            }
            entries.removeElementAt(i);
         }
      }
   }

   /** The first clip whose phase is one of phases, or null. */
   public static DataMessage findEvent(DataMessage[] clips, int[] phases) {
      for (int i = 0; clips != null && i < clips.length; i++) {
         for (int j = 0; j < phases.length; j++) {
            // Clip order wins over phase order: the first matching clip in the array is returned.
            if (findDue(clips[i], phases[j]) != null) {
               return clips[i];
            }
         }
      }
      return null;
   }

   /** The clip when it is in the given phase, else null. */
   public static DataMessage findDue(DataMessage clip, int phase) {
      return clip != null && phaseOf(clip) == phase ? clip : null;
   }

   /** How far the clip has played (ms), or how long until it is due while it waits. */
   public static int timeOf(DataMessage clip) {
      Entry entry = entry(clip);
      if (entry == null) {
         return 0;
      }
      // Without a player the clip has not started. The result turns negative once the clock has
      // passed at.
      if (entry.player == null) {
         return entry.at - now;
      }
      // getMediaTime is in microseconds, so dividing by 1000 gives milliseconds.
      return (int) (entry.player.getMediaTime() / 1000);
   }

   public static int phaseOf(DataMessage clip) {
      Entry entry = entry(clip);
      // A clip with no entry counts as not scheduled (100).
      return entry == null ? 100 : refresh(entry);
   }

   /** The entry's phase, once a clip that was playing and has stopped by itself counts as finished. */
   private static int refresh(Entry entry) {
      // Only a playing clip is checked. stop sets 103 before this can run, so a clip stopped there
      // is not counted as finished.
      if (entry.phase == 102 && entry.player.getState() != Player.STARTED) {
         entry.phase = 104;
      }
      return entry.phase;
   }

   /** Sets a clip's clock time, play count and tag, scheduling it when it is not yet. */
   public static void configure(DataMessage clip, int at, int loops, int tag) {
      // A player that already exists keeps the type of the tag it was made with.
      clip.tag = (byte) tag;
      schedule(clip.handle, at, loops);
   }

   /** Plays a scheduled clip for ever or once; 1 when it was scheduled, else 0. */
   public static int setLooping(DataMessage clip, boolean looping) {
      Entry entry = entry(clip);
      if (entry == null) {
         return 0;
      }
      entry.loops = looping ? -1 : 1;
      // MMAPI refuses setLoopCount on a started player, so a playing clip keeps its count.
      if (entry.player != null && entry.phase != 102) {
         try {
            entry.player.setLoopCount(entry.loops);
         } catch (Throwable e) {
         }
      }
      return 1;
   }
}
