package unnamed;

import java.util.Calendar;

/** A calendar date and time (native kind 20): now, or from fields with a 1-based month. */
public final class DateTime extends PooledObject {
   /**
    * This starts at the current time. The field constructor overwrites every field down to
    * milliseconds.
    */
   public Calendar calendar = Calendar.getInstance();

   public DateTime() {
      super((byte) 20);
   }

   public DateTime(int year, int month, int day) {
      this(year, month, day, 0, 0, 0);
   }

   public DateTime(int year, int month, int day, int hour, int minute, int second) {
      super((byte) 20);
      calendar.set(Calendar.YEAR, year);
      // Calendar months are 0-based, so month 1 is stored as 0.
      calendar.set(Calendar.MONTH, month - 1);
      calendar.set(Calendar.DAY_OF_MONTH, day);
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);
      calendar.set(Calendar.SECOND, second);
      calendar.set(Calendar.MILLISECOND, 0);
   }
}
