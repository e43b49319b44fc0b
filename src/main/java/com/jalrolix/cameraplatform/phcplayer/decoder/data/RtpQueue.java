/*
 * Keeps H.264 and H.265 packets apart in two priority queues, so each splitter reads only its own
 * codec.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder.data;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RTP packets as the socket receives them, one queue for H.264 and one for H.265, each taken in
 * the order of the index the socket gives the packet.
 */
public class RtpQueue {
    /**
     * Ordered by index alone, so the lowest index leaves first whatever the arrival order; 64 is
     * only the starting capacity, the queue is unbounded, and equal indexes come out in no set
     * order.
     */
    private final PriorityBlockingQueue<Map.Entry<Long, DataStruct>> avc =
            new PriorityBlockingQueue<>(64, Map.Entry.comparingByKey());
    private final PriorityBlockingQueue<Map.Entry<Long, DataStruct>> hevc =
            new PriorityBlockingQueue<>(64, Map.Entry.comparingByKey());

    public void enqueue(long index, DataStruct data) {
        avc.add(new AbstractMap.SimpleImmutableEntry<>(index, data));
    }

    public void enqueueHevc(long index, DataStruct data) {
        hevc.add(new AbstractMap.SimpleImmutableEntry<>(index, data));
    }

    public DataStruct dequeue(long timeoutMs) throws InterruptedException {
        return take(avc, timeoutMs);
    }

    public DataStruct dequeueHevc(long timeoutMs) throws InterruptedException {
        return take(hevc, timeoutMs);
    }

    /**
     * Clears only the H.264 queue; emptyHevc clears the other.
     */
    public void empty() {
        avc.clear();
    }

    public void emptyHevc() {
        hevc.clear();
    }

    private static DataStruct take(PriorityBlockingQueue<Map.Entry<Long, DataStruct>> queue, long timeoutMs)
            throws InterruptedException {
        Map.Entry<Long, DataStruct> entry = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        // A poll that times out gives null, which the splitters skip.
        return entry == null ? null : entry.getValue();
    }
}
