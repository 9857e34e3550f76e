/*
 * Formats the default time zone's raw UTC offset as a sign followed by zero-padded hours and
 * minutes, for example "+0530". The GMT prefix and the colon are optional in formatOffset, but
 * getCurrentOffset omits both.
 */
package app.util.time;

import java.util.TimeZone;

public class TimeZoneFormatter {
  /**
   * Zeros are added only up to count digits; longer values are appended whole.
   */
  private static void appendPadded(StringBuilder builder, int count, int value) {
    String digits = Integer.toString(value);
    for (int i = 0; i < count - digits.length(); i++)
      builder.append('0');
    builder.append(digits);
  }

  private static String formatOffset(boolean showGmt, boolean showHours, int offsetMillis) {
    char sign = '+';
    // Dividing by 60000 gives total minutes: -16200000 becomes -270, then '-' with 270, so minutes
    // = 30 and hours = 4, giving "-0430", or "GMT-04:30" with both flags set.
    int hours = offsetMillis / 60000;
    if (hours < 0) {
      sign = '-';
      hours = -hours;
    }
    int minutes = hours % 60;
    hours = hours / 60;
    StringBuilder builder = new StringBuilder(9);
    if (showGmt) {
      builder.append("GMT");
    }
    builder.append(sign);
    appendPadded(builder, 2, hours);
    if (showHours) {
      builder.append(':');
    }
    appendPadded(builder, 2, minutes);
    return builder.toString();
  }
  public static String getCurrentOffset() {
    /*
     * returns current offset without daylight saving adjustments
     */
    return formatOffset(false, false, TimeZone.getDefault().getRawOffset());
  }
}
