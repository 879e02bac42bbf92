/*
 * Formats the player's times, clamping negatives and dropping the hour field below one hour.
 */
package com.galrino.acc;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  public static String format(long millis)
  {
    // Negative input clamps to 0, giving "0:00"; fractions of a second are truncated.
    long totalSeconds = Math.max(0L, millis) / 1000L;
    long hours = totalSeconds / 3600L;
    long minutes = (totalSeconds / 60L) % 60L;
    // For example, 3725000 ms is 3725 s, so 1 h, 2 min and 5 s, giving "1:02:05"; 125000 ms gives
    // "2:05".
    long seconds = totalSeconds % 60L;
    if (hours > 0L) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
