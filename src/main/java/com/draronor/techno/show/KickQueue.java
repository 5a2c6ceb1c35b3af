/*
 * Buffers values until their due tick and hands them to a consumer in drain. Zero-delay entries go
 * into a FIFO deque that drain empties from the front. Delayed entries go into a second deque that
 * drain scans in full, because different delays leave their due ticks out of order.
 */
package com.draronor.techno.show;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.function.Consumer;

public final class KickQueue<T> {
    private final Deque<Entry<T>> immediate = new ArrayDeque<Entry<T>>();
    private final Deque<Entry<T>> delayed = new ArrayDeque<Entry<T>>();

    /**
     * The due tick is tick + 1 + delay, so even a zero delay fires on the next tick, and a
     * negative delay counts as 0. Example: tick 100 with delay 3 gives due 104.
     */
    public void add(long tick, int delay, T value) {
        int safeDelay = Math.max(0, delay);
        Entry<T> entry = new Entry<T>(tick + 1L + safeDelay, value);
        if (safeDelay > 0) {
            this.delayed.addLast(entry);
        } else {
            this.immediate.addLast(entry);
        }
    }

    /**
     * Every immediate value due by tick is delivered before any delayed value.
     */
    public void drain(long tick, Consumer<T> consumer) {
        Entry<T> entry;
        // Stopping at the first entry not yet due relies on add being called with non-decreasing
        // ticks, which keeps this deque sorted.
        while ((entry = this.immediate.peekFirst()) != null && entry.due <= tick) {
            this.immediate.pollFirst();
            consumer.accept(entry.value);
        }
        Iterator<Entry<T>> iterator = this.delayed.iterator();
        while (iterator.hasNext()) {
            Entry<T> pending = iterator.next();
            if (pending.due > tick) continue;
            iterator.remove();
            consumer.accept(pending.value);
        }
    }

    public void clear() {
        this.immediate.clear();
        this.delayed.clear();
    }

    private static final class Entry<T> {
        private final long due;
        private final T value;

        private Entry(long due, T value) {
            this.due = due;
            this.value = value;
        }
    }
}
