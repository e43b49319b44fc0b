package com.jalrolix.cameraplatform.phcplayer.decoder.data;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Rebuilt NAL units, handed from a splitter to a decoder in the order they were rebuilt.
 */
public class DataQueue {
    /**
     * Unbounded FIFO, so enqueue never blocks or fails on size.
     */
    private final LinkedBlockingQueue<DataStruct> queue = new LinkedBlockingQueue<>();

    public void enqueue(DataStruct data) {
        queue.add(data);
    }

    /**
     * Waits up to timeoutMs for a NAL unit; null when none came.
     */
    public DataStruct dequeue(long timeoutMs) throws InterruptedException {
        return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
