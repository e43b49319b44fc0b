/*
 * Reads the six-bit H.265 type from the payload header and feeds FU fragments and single units to
 * NalSplitter.rebuild.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder.hevc;

import com.jalrolix.cameraplatform.phcplayer.decoder.NalSplitter;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataStruct;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.RtpQueue;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

/**
 * Rebuilds H.265 NAL units from RFC 7798 single NAL unit packets and FU fragments.
 */
public class HevcSplitter extends NalSplitter {
    private static final int AP = 48;
    private static final int FU = 49;

    public HevcSplitter(VtsPlayer player) {
        super(player);
    }

    @Override
    protected DataStruct take(RtpQueue rtpQueue) throws InterruptedException {
        return rtpQueue.dequeueHevc(WAIT_MS);
    }

    @Override
    protected void split(byte[] packet, int offset) {
        int type = (packet[offset] >> 1) & 0x3F;
        if (type == FU) {
            int fuHeader = packet[offset + 2];
            // Keeps F and the top layer bit (0x81) from the payload header and puts the FU type in
            // bits 1 to 6: 0x62 & 0x81 = 0, (0x93 & 0x3F) << 1 = 0x26, so 0x26 0x01.
            byte[] header = {(byte) ((packet[offset] & 0x81) | ((fuHeader & 0x3F) << 1)), packet[offset + 1]};
            rebuild(header, (fuHeader & 0x80) != 0, (fuHeader & 0x40) != 0, packet, offset + 3);
        } else if (type < AP) {
            single(packet, offset);
        }
    }
}
