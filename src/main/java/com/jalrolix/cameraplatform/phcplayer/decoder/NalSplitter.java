package com.jalrolix.cameraplatform.phcplayer.decoder;

import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataQueue;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataStruct;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.RtpQueue;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

import java.io.ByteArrayOutputStream;

/**
 * Base of the H.264 and H.265 splitters: a thread that takes its codec's RTP packets from the
 * player's RtpQueue, drops the RTP header and rebuilds the NAL units, each behind the
 * 00 00 00 01 start code, into the player's DataQueue.
 */
public abstract class NalSplitter {
    /**
     * Annex-B start code put in front of every rebuilt unit.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};
    protected static final long WAIT_MS = 100;

    private final VtsPlayer player;
    private volatile boolean running;
    private Thread thread;
    private DataQueue dataQueue;
    /**
     * Touched only by the splitter thread. It is null whenever no unit has started since the last
     * end.
     */
    private ByteArrayOutputStream nal;

    protected NalSplitter(VtsPlayer player) {
        this.player = player;
    }

    /**
     * This codec's next packet, or null when none came within WAIT_MS.
     */
    protected abstract DataStruct take(RtpQueue rtpQueue) throws InterruptedException;

    /**
     * Rebuilds NAL units from the RTP payload that starts at offset.
     */
    protected abstract void split(byte[] packet, int offset);

    public void startSplitter() {
        RtpQueue rtpQueue = player.getRtpQueue();
        dataQueue = player.getDataQueue();
        running = true;
        thread = new Thread(() -> {
            try {
                while (running && !player.isStop()) {
                    DataStruct packet = take(rtpQueue);
                    // Packets no longer than the RTP header carry no payload and are skipped.
                    if (packet != null && packet.getData().length > VideoCodecConstants.HEADER_LENGTH) {
                        split(packet.getData(), VideoCodecConstants.HEADER_LENGTH);
                    }
                }
            } catch (InterruptedException e) {
                // stopSplitter
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    public void stopSplitter() {
        running = false;
        if (thread != null) {
            // The interrupt wakes the poll in take. There is no join, so the thread may still be
            // finishing when this returns.
            thread.interrupt();
        }
    }

    /**
     * Adds packet's bytes from offset to the NAL unit being rebuilt: a start begins a new one with
     * the start code and header, an end hands it on. Fragments whose start was lost are dropped.
     */
    protected void rebuild(byte[] header, boolean start, boolean end, byte[] packet, int offset) {
        // A start drops any unfinished unit whose end never came.
        if (start) {
            nal = new ByteArrayOutputStream();
            nal.write(START_CODE, 0, START_CODE.length);
            nal.write(header, 0, header.length);
        }
        // A fragment with no start since the last end belongs to a lost unit and is dropped.
        if (nal == null) {
            return;
        }
        nal.write(packet, offset, packet.length - offset);
        if (end) {
            dataQueue.enqueue(new DataStruct(nal.toByteArray()));
            // Cleared so that fragments before the next start are dropped.
            nal = null;
        }
    }

    /**
     * A single NAL unit packet: the payload is the whole NAL unit.
     */
    protected void single(byte[] packet, int offset) {
        // The payload already begins with the NAL header, so no header is added.
        rebuild(new byte[0], true, true, packet, offset);
    }
}
