package com.jalrolix.cameraplatform.phcplayer.decoder.hevc;

import android.media.MediaFormat;

import com.jalrolix.cameraplatform.phcplayer.decoder.NalDecoder;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

/**
 * Decodes H.265 NAL units onto the view's Surface.
 */
public class HevcDecoder extends NalDecoder {
    public HevcDecoder(VtsPlayer player) {
        // The platform's HEVC MIME type, video/hevc.
        super(player, MediaFormat.MIMETYPE_VIDEO_HEVC);
    }
}
