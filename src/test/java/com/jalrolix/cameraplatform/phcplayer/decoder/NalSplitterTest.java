package com.jalrolix.cameraplatform.phcplayer.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.jalrolix.cameraplatform.phcplayer.decoder.avc.AvcSplitter;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataQueue;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataStruct;
import com.jalrolix.cameraplatform.phcplayer.decoder.hevc.HevcSplitter;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NalSplitterTest {
    /**
     * JUnit makes a new instance per test, so each test has fresh queues.
     */
    private final VtsPlayer player = new VtsPlayer();
    /**
     * A rising index makes RtpQueue hand packets back in send order.
     */
    private long index;

    /** An RTP packet: a 12-byte header whose byte 1 is the payload type, then the payload. */
    private void send(boolean hevc, int... payload) {
        byte[] packet = new byte[VideoCodecConstants.HEADER_LENGTH + payload.length];
        // The splitter skips the whole header, so byte 1 only marks the stream here.
        packet[1] = (byte) (hevc ? 2 : 1);
        for (int i = 0; i < payload.length; i++) {
            packet[VideoCodecConstants.HEADER_LENGTH + i] = (byte) payload[i];
        }
        if (hevc) {
            player.getRtpQueue().enqueueHevc(index++, new DataStruct(packet));
        } else {
            player.getRtpQueue().enqueue(index++, new DataStruct(packet));
        }
    }

    private void assertNalUnits(int[]... expected) throws InterruptedException {
        DataQueue dataQueue = player.getDataQueue();
        for (int[] nal : expected) {
            byte[] bytes = new byte[nal.length];
            for (int i = 0; i < nal.length; i++) {
                bytes[i] = (byte) nal[i];
            }
            // Allows the splitter thread up to 2 s per unit.
            assertArrayEquals(bytes, dataQueue.dequeue(2000).getData());
        }
        // 300 ms with nothing more confirms that the fragments without a start produced no unit.
        assertNull(dataQueue.dequeue(300));
    }

    @Test
    public void avcFuAFragmentsComeOutAsOneNalUnitWithItsStartCode() throws InterruptedException {
        new AvcSplitter(player).startSplitter();
        send(false, 0x7C, 0x05, 9, 9);            // middle and end of a unit whose start was lost
        send(false, 0x7C, 0x45, 9);
        // 0x7C & 0xE0 keeps 0x60, and FU header 0x85 gives the start bit and type 5, so the
        // rebuilt header is 0x65.
        send(false, 0x7C, 0x85, 1, 2);            // IDR slice (0x65) in three FU-A fragments
        send(false, 0x7C, 0x05, 3, 4);
        send(false, 0x7C, 0x45, 5);
        // 0x68 & 0x1F = 8, within 1 to 23, so it passes whole with its header.
        send(false, 0x68, 7, 8);                  // single NAL unit packet (PPS)
        assertNalUnits(new int[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5}, new int[]{0, 0, 0, 1, 0x68, 7, 8});
    }

    @Test
    public void hevcFuFragmentsComeOutAsOneNalUnitWithItsStartCode() throws InterruptedException {
        new HevcSplitter(player).startSplitter();
        send(true, 0x62, 0x01, 0x13, 9, 9);       // middle and end of a unit whose start was lost
        send(true, 0x62, 0x01, 0x53, 9);
        // 0x62 >> 1 = 49 marks an FU. 0x93 sets the start bit and type 0x13, which shifted is
        // 0x26, and 0x01 is copied.
        send(true, 0x62, 0x01, 0x93, 1, 2);       // IDR_W_RADL (0x26 0x01) in three FU fragments
        send(true, 0x62, 0x01, 0x13, 3, 4);
        send(true, 0x62, 0x01, 0x53, 5);
        // 0x44 >> 1 = 34, below 48, so it passes whole.
        send(true, 0x44, 0x01, 7, 8);             // single NAL unit packet (PPS)
        assertNalUnits(new int[]{0, 0, 0, 1, 0x26, 0x01, 1, 2, 3, 4, 5}, new int[]{0, 0, 0, 1, 0x44, 0x01, 7, 8});
    }
}
