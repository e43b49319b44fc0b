/*
 * Supplies the H.264 MIME type from VideoCodecConstants to the shared decoding thread in
 * NalDecoder, which does all the work.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder.avc;

import com.jalrolix.cameraplatform.phcplayer.decoder.NalDecoder;
import com.jalrolix.cameraplatform.phcplayer.decoder.VideoCodecConstants;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

/**
 * Decodes H.264 NAL units onto the view's Surface.
 */
public class AvcDecoder extends NalDecoder {
    public AvcDecoder(VtsPlayer player) {
        super(player, VideoCodecConstants.VIDEO_CODEC);
    }
}
