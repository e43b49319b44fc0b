/*
 * Sorts H.264 RTP payloads by their NAL type and feeds FU-A fragments and single units to
 * NalSplitter.rebuild.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder.avc;

import com.jalrolix.cameraplatform.phcplayer.decoder.NalSplitter;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataStruct;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.RtpQueue;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

/**
 * Rebuilds H.264 NAL units from RFC 6184 single NAL unit packets and FU-A fragments.
 */
public class AvcSplitter extends NalSplitter {
    private static final int FU_A = 28;

    public AvcSplitter(VtsPlayer player) {
        super(player);
    }

    @Override
    protected DataStruct take(RtpQueue rtpQueue) throws InterruptedException {
        return rtpQueue.dequeue(WAIT_MS);
    }

    @Override
    protected void split(byte[] packet, int offset) {
        int type = packet[offset] & 0x1F;
        if (type == FU_A) {
            int fuHeader = packet[offset + 1];
            // The original header takes F and NRI from the FU indicator and the type from the FU
            // header: 0x7C & 0xE0 = 0x60, 0x85 & 0x1F = 5, giving 0x65.
            byte header = (byte) ((packet[offset] & 0xE0) | (fuHeader & 0x1F));
            rebuild(new byte[]{header}, (fuHeader & 0x80) != 0, (fuHeader & 0x40) != 0, packet, offset + 2);
        } else if (type >= 1 && type <= 23) {
            // Types 1 to 23 are whole units; any other type is dropped.
            single(packet, offset);
        }
    }
}
