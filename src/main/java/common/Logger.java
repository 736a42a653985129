/*
 * Prints a message to standard output, prefixed by an [HH:MM:SS] stamp taken from
 * Checksum.getTimeMillis.
 */
package common;

public final class Logger {
   public static void log(String message) {
      int millis = Checksum.getTimeMillis();
      // For example, 90061000 ms gives 25 % 24 = 1 hour, 1 minute and 1 second, printed as
      // [01:01:01].
      int hours = millis / 3600000 % 24;
      // Hours wrap at 24.
      int minutes = millis / 60000 % 60;
      int seconds = millis / 1000 % 60;
      System.out.println(String.format("[%02d:%02d:%02d] %s", hours, minutes, seconds, message));
   }
}
