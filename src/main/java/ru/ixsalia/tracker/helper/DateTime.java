/*
 * Converts between Java epoch milliseconds and fractional day counts that start 25569 days before
 * the Unix epoch, and formats millisecond or second spans as day, hour, minute and second text.
 * The methods share no state; they read only their argument, the system clock and the default
 * zone's raw offset. Value and Now capture the clock once at construction and no method here reads
 * them.
 */
package ru.ixsalia.tracker.helper;

import java.util.TimeZone;

public class DateTime {
    public long Value = System.currentTimeMillis();
    public TNow Now = new TNow();

    public DateTime() {
    }

    public long GetTimeToServer() {
        // Adds the raw offset twice and ignores daylight saving, so a UTC+3 zone returns 2 ×
        // 10800000 = 21600000 ms ahead of the epoch clock.
        return System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() * 2;
    }

    public double CurrentTimeToTDateTime(long time) {
        // 2209161600000 ms is 25569 days of 86400000 ms, so time 0 maps to 25569.0 and each
        // further day adds 1.0; no zone offset is applied, the same as ToOADateNotTimeRone.
        return (double) (time + 2209161600000L) / 86400000L;
    }

    public double ToOADate(long time) {
        return (time + 2209161600000L - TimeZone.getDefault().getRawOffset()) / 8.64E7D;
    }

    public double ToOADateNotTimeRone(long time) {
        return (time + 2209161600000L) / 8.64E7D;
    }

    public long FromOADate(double date) {
        // Inverse of ToOADate: it scales days back to milliseconds, removes the 25569-day shift
        // and adds the raw offset back, and the long cast truncates any fraction of a millisecond.
        return (long) (date * 8.64E7D - 2.2091616E12D) + TimeZone.getDefault().getRawOffset();
    }

    public String CovertSpanToStr(long time) {
        // Splits a millisecond span into days, hours, minutes and seconds; 90061000 ms gives 1
        // day, 1 h, 1 min and 1 s and prints "1 01:01:01". Negative spans divide toward zero and
        // Math.abs drops the sign.
        long totalSeconds = time / 1000L;
        int totalSecondsInt = (int) totalSeconds;
        int days = totalSecondsInt / 86400;
        int daySeconds = 86400 * days;
        long timeForParse = totalSeconds - daySeconds;
        int hours = (int) (timeForParse / 3600L);
        int hourSeconds = hours * 3600;
        int minutes = (int) (timeForParse - hourSeconds) / 60;
        int seconds = totalSecondsInt - daySeconds - hourSeconds - minutes * 60;

        String timeText = "";
        timeText += Math.abs(days) > 0 ? Math.abs(days) + " " : "";
        timeText += Math.abs(hours) > 9 ? Math.abs(hours) + ":" : "0" + Math.abs(hours) + ":";
        timeText += Math.abs(minutes) > 9 ? Math.abs(minutes) + ":" : "0" + Math.abs(minutes) + ":";
        timeText += Math.abs(seconds) > 9 ? Math.abs(seconds) : "0" + Math.abs(seconds);
        return timeText;
    }
    public String ConvertHHMM(long time) {
        long totalSeconds = time / 1000L;
        // Same split as CovertSpanToStr, but leftover seconds are dropped rather than rounded, so
        // 119000 ms prints "00:01".
        int days = (int) totalSeconds / 86400;
        long timeForParse = totalSeconds - 86400 * days;
        int hours = (int) (timeForParse / 3600L);
        int minutes = (int) (timeForParse - hours * 3600) / 60;

        String timeText = "";
        timeText += Math.abs(days) > 0 ? Math.abs(days) + " " : "";
        timeText += Math.abs(hours) > 9 ? Math.abs(hours) + ":" : "0" + Math.abs(hours) + ":";
        timeText += Math.abs(minutes) > 9 ? Math.abs(minutes) : "0" + Math.abs(minutes);
        return timeText;
    }
    public String CovertSecondsToStr(long time) {
        // Also takes milliseconds and builds the same text as CovertSpanToStr.
        long totalSeconds = time / 1000L;
        int totalSecondsInt = (int) totalSeconds;
        int days = totalSecondsInt / 86400;
        int daySeconds = 86400 * days;
        long timeForParse = totalSeconds - daySeconds;
        int hours = (int) (timeForParse / 3600L);
        int hourSeconds = hours * 3600;
        int minutes = (int) (timeForParse - hourSeconds) / 60;
        int seconds = totalSecondsInt - daySeconds - hourSeconds - minutes * 60;

        String timeText = "";
        timeText += Math.abs(days) > 0 ? Math.abs(days) + " " : "";
        timeText += Math.abs(hours) > 9 ? Math.abs(hours) + ":" : "0" + Math.abs(hours) + ":";
        timeText += Math.abs(minutes) > 9 ? Math.abs(minutes) + ":" : "0" + Math.abs(minutes) + ":";
        timeText += Math.abs(seconds) > 9 ? Math.abs(seconds) : "0" + Math.abs(seconds);
        return timeText;
    }

    public String CovertMMSSToStr(int second) {
        // Minutes are neither capped at 60 nor padded, so 3725 seconds prints "62:05".
        int minute = second / 60;
        second = second - minute * 60;
        String timeText = "";
        timeText += Math.abs(minute)  + ":";
        timeText += Math.abs(second) > 9 ? Math.abs(second) : "0" +Math.abs(second);
        return timeText;
    }
}
