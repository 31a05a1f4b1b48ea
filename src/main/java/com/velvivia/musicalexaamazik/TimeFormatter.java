/*
 * Turns milliseconds into clock text in whole seconds, dropping any remainder.
 */
package com.velvivia.musicalexaamazik;

/**
 * Elapsed playing time as text.
 */
public class TimeFormatter
{
    /**
     * m:ss below an hour, h:mm:ss from an hour up; "0:00" for no time (negative).
     */
    public static String format(long ms)
    {
        // e.g. 3,725,999 ms gives 3725 s: 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 59,999 ms
        // gives "0:59".
        long seconds = ms < 0 ? 0 : ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0)
        {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
