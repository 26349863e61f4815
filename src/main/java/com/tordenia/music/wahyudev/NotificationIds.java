package com.tordenia.music.wahyudev;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers no other notification or pending intent of this process has used. */
final class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
