/*
 * Stand-in for the Urban Airship SDK's NotificationIDGenerator, which no registry serves: hands
 * out increasing notification ids, starting at 1000 as the real SDK does.
 */
package com.urbanairship.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIDGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1000);

    public static int nextID() {
        return nextId.getAndIncrement();
    }
}
