/*
 * Hands out increasing notification IDs starting at 3. The counter starts at 2 and incrementAndGet
 * is atomic, so concurrent callers never get the same value.
 */
package com.ixdara.bulbul.utility;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {
    private final static AtomicInteger c = new AtomicInteger(2);

    public static int getID() {
        return c.incrementAndGet();
    }
}
