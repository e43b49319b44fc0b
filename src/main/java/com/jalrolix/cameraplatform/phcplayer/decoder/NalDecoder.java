/*
 * Runs one thread per start call that polls every 20 ms until the player's view offers a Surface,
 * configures a decoder of the given MIME type onto it, then moves NAL units from the DataQueue
 * into the codec's input buffers and renders every output buffer to that Surface. The player hears
 * loading once the codec starts and whenever the queue stays empty while it is playing, and
 * playing at the first rendered frame after that. The thread ends when stop clears running, the
 * player stops or the view loses its Surface, and it releases the codec on the way out.
 */
package com.jalrolix.cameraplatform.phcplayer.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataQueue;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataStruct;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;
import com.jalrolix.cameraplatform.phcplayer.ui.PhcVideoView;

/**
 * Base of the H.264 and H.265 decoders: a thread that waits for the view's Surface, then decodes
 * the NAL units of the player's DataQueue onto it with a MediaCodec decoder of its type, reporting
 * loading, playing and errors to the player.
 */
public abstract class NalDecoder {
    /**
     * Milliseconds to wait for a NAL unit before the loop condition is checked again.
     */
    private static final long WAIT_MS = 100;
    /**
     * Microseconds, so 10 ms, for each wait on an input or output buffer.
     */
    private static final long TIMEOUT_US = 10000;

    private final VtsPlayer player;
    private final String mimeType;
    private volatile boolean running;
    private Thread thread;

    protected NalDecoder(VtsPlayer player, String mimeType) {
        this.player = player;
        this.mimeType = mimeType;
    }

    public void start() {
        DataQueue dataQueue = player.getDataQueue();
        running = true;
        thread = new Thread(() -> decode(dataQueue), getClass().getSimpleName());
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                // Joining its own thread would never return, so a call made on the decoding thread
                // only interrupts.
                if (thread != Thread.currentThread()) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean isActive() {
        return running && !player.isStop();
    }

    private Surface getSurface() {
        PhcVideoView view = player.getVideoView();
        return view == null ? null : view.getSurface();
    }

    private void decode(DataQueue dataQueue) {
        MediaCodec codec = null;
        try {
            Surface surface;
            while ((surface = getSurface()) == null) {
                if (!isActive()) {
                    return;
                }
                Thread.sleep(20);
            }
            codec = MediaCodec.createDecoderByType(mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType,
                    VideoCodecConstants.VIDEO_WIDTH, VideoCodecConstants.VIDEO_HEIGHT);
            format.setInteger(MediaFormat.KEY_BIT_RATE, VideoCodecConstants.VIDEO_BITRATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, VideoCodecConstants.VIDEO_FPS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VideoCodecConstants.VIDEO_FI);
            codec.configure(format, surface, null, 0);
            codec.start();
            player.onPlayerLoading();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            DataStruct nal = null;
            while (isActive() && getSurface() != null) {
                // A unit that found no free input buffer is kept and offered again on the next
                // pass instead of being dropped.
                if (nal == null) {
                    nal = dataQueue.dequeue(WAIT_MS);
                    // An empty 100 ms wait while playing reports loading again; playing returns
                    // with the next rendered frame.
                    if (nal == null && player.isPlaying()) {
                        player.onPlayerLoading();
                    }
                }
                if (nal != null) {
                    int input = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (input >= 0) {
                        codec.getInputBuffer(input).put(nal.getData());
                        // Timestamps come from the clock at queue time, in microseconds, not from
                        // the stream.
                        codec.queueInputBuffer(input, 0, nal.getData().length, System.nanoTime() / 1000, 0);
                        nal = null;
                    }
                }
                int output = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (output >= 0) {
                    codec.releaseOutputBuffer(output, true);
                    if (!player.isPlaying()) {
                        player.onPlayerPlaying();
                    }
                }
            }
        } catch (InterruptedException e) {
            // stop
        } catch (Exception e) {
            // Failures once the decoder is no longer active are not reported as player errors.
            if (isActive()) {
                player.onPlayerError();
            }
        } finally {
            if (codec != null) {
                codec.release();
            }
        }
    }
}
