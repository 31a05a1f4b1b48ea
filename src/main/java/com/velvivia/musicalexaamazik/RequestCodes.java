/*
 * Hands out distinct request codes by counting up from a starting value taken from the clock.
 */
package com.velvivia.musicalexaamazik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents for the same
 * service are not merged into one.
 */
public class RequestCodes
{
    /**
     * The mask keeps the low 20 bits of the time, so the start is in 0..1048575, is never
     * negative, and leaves room far below Integer.MAX_VALUE. For example, a masked time of 1000
     * makes the first call return 1000 and the next 1001. getAndIncrement gives each caller, on
     * any thread, its own value.
     */
    private static final AtomicInteger nextCode = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    public static int next()
    {
        return nextCode.getAndIncrement();
    }
}
