/*
 * Formats the current time and stored timestamp strings in the Asia/Shanghai zone, and converts
 * those strings to epoch milliseconds. parseMillis is the shared parser: formatMinute and relative
 * both call it and treat a result of 0 or less as "no usable time". Null, blank, "null" and
 * unparseable input therefore show as "-" or an empty string. A new SimpleDateFormat is built on
 * every call, so no formatter state is shared between threads.
 */
package com.elveto.aisoulmate.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class BeijingTime {
    private static final TimeZone BEIJING = TimeZone.getTimeZone("Asia/Shanghai");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private BeijingTime() {
    }

    public static String nowDateTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        format.setTimeZone(BEIJING);
        return format.format(new Date());
    }

    public static int currentHour() {
        SimpleDateFormat format = new SimpleDateFormat("H", Locale.CHINA);
        format.setTimeZone(BEIJING);
        try {
            // Pattern "H" gives 0–23 with no padding; if parsing fails, the catch returns 0, the
            // same value as midnight.
            return Integer.parseInt(format.format(new Date()));
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatMinute(String value) {
        long millis = parseMillis(value);
        // A failed parse, or any time at or before the epoch, shows as "-".
        if (millis <= 0) return "-";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        format.setTimeZone(BEIJING);
        return format.format(new Date(millis));
    }

    public static String relative(String value) {
        long millis = parseMillis(value);
        if (millis <= 0) return "";
        long diff = System.currentTimeMillis() - millis;
        // Timestamps in the future, for example from clock skew, clamp to 0 and read as just now.
        if (diff < 0) diff = 0;
        if (diff < 60_000L) return "刚刚";
        // Whole units are used, rounded down: a diff of 150000 ms gives 150000 / 60000 = 2
        // minutes; after 30 days (2,592,000,000 ms) the absolute minute format is used instead.
        if (diff < 3_600_000L) return (diff / 60_000L) + "分钟前";
        if (diff < 86_400_000L) return (diff / 3_600_000L) + "小时前";
        if (diff < 2_592_000_000L) return (diff / 86_400_000L) + "天前";
        return formatMinute(value);
    }

    public static long parseMillis(String raw) {
        if (raw == null) return 0;
        String value = raw.trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) return 0;
        try {
            // A trailing Z marks UTC ISO text; at most the first 19 characters before the Z are
            // parsed, so fractional seconds are cut off.
            if (value.endsWith("Z")) {
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
                sourceFormat.setTimeZone(UTC);
                Date date = sourceFormat.parse(value.substring(0, Math.min(19, value.length() - 1)));
                return date == null ? 0 : date.getTime();
            }
            // Any other text is read as Beijing local time: T becomes a space, and fractional
            // seconds plus anything past 19 characters, such as an offset, are dropped rather than
            // applied.
            value = value.replace('T', ' ');
            int dot = value.indexOf('.');
            if (dot >= 0) value = value.substring(0, dot);
            if (value.length() > 19) value = value.substring(0, 19);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            format.setTimeZone(BEIJING);
            Date date = format.parse(value);
            return date == null ? 0 : date.getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
