/*
 * Drives live camera playback: the player owns the packet queues, the socket that fills them, and
 * an AVC and an HEVC splitter/decoder pair. It passes itself to each of these, so they reach the
 * shared queues, view and stop flag through its getters. startPlayer opens the socket and starts
 * both pipelines. The socket releases the unused pipeline once the stream's first frame shows
 * which codec it carries. releasePlayer tears everything down, and setUpPlayer can rebuild it
 * afterwards.
 */
package com.jalrolix.cameraplatform.phcplayer.player;

import android.util.Log;

import com.jalrolix.cameraplatform.phcplayer.decoder.avc.AvcDecoder;
import com.jalrolix.cameraplatform.phcplayer.decoder.avc.AvcSplitter;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataQueue;
import com.jalrolix.cameraplatform.phcplayer.decoder.data.RtpQueue;
import com.jalrolix.cameraplatform.phcplayer.decoder.hevc.HevcDecoder;
import com.jalrolix.cameraplatform.phcplayer.decoder.hevc.HevcSplitter;
import com.jalrolix.cameraplatform.phcplayer.socket.VideoSocket;
import com.jalrolix.cameraplatform.phcplayer.ui.PhcVideoView;

public class VtsPlayer {
    public static final String AVC_PLAYER = "AVC";
    public static final String HEVC_PLAYER = "HEVC";

    private PhcVideoView videoView;
    private String urlSocket = "";

    private HevcSplitter hevcSplitter;
    private HevcDecoder hevcDecoder;

    private AvcSplitter avcSplitter;
    private AvcDecoder avcDecoder;

    private boolean isRecording = false;
    private VideoSocket videoSocket;
    /**
     * Set to true by releasePlayer and back to false when setUpPlayer rebuilds after a release;
     * exposed through isStop().
     */
    private boolean isStop;
    private RtpQueue rtpQueue;
    private DataQueue dataQueue;

    private IPlayerState iPlayerState;

    /**
     * Changed by the callbacks below only while a listener is set; releasePlayer also clears it
     * directly.
     */
    private boolean isPlaying;

    public VtsPlayer() {
        rtpQueue = new RtpQueue();
        dataQueue = new DataQueue();
        videoSocket = new VideoSocket(this);
        initAvcPlayer();
        initHevcPlayer();
    }

    public RtpQueue getRtpQueue() {
        return rtpQueue;
    }

    public DataQueue getDataQueue() {
        return dataQueue;
    }

    public PhcVideoView getVideoView() {
        return videoView;
    }

    public boolean isStop() {
        return isStop;
    }

    //init player
    public void initAvcPlayer() {
        avcSplitter = new AvcSplitter(this);
        avcDecoder = new AvcDecoder(this);
    }

    //init player
    public void initHevcPlayer() {
        hevcSplitter = new HevcSplitter(this);
        hevcDecoder = new HevcDecoder(this);
    }

    public void setupUrlSocket(PhcVideoView playerView, String url) {
        try {

            Log.v("KKK3- SetURL:", "urlSocket");

            setUpPlayer(playerView, url);

        } catch (Exception e) {
            Log.v("KKK3:", e.toString());
        }
    }

    public void setUpPlayer(PhcVideoView playerView, String urlSocket) {
        this.videoView = playerView;
        this.urlSocket = urlSocket;
        if (videoSocket == null) {
            // Released before: set up again what releasePlayer stopped.
            isStop = false;
            // releasePlayer set the queue to null, so a new one is made; dataQueue is kept from
            // construction.
            rtpQueue = new RtpQueue();
            videoSocket = new VideoSocket(this);
            initAvcPlayer();
            initHevcPlayer();
        }
        startPlayer();
    }

    public boolean IsRecording() {
        return isRecording;
    }

    public void setRecording(boolean b) {
        isRecording = b;
    }
    public void sleep10milSec(){
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Waits for a socket by sleeping 10 ms and calling itself again, so the caller blocks until
     * videoSocket is non-null; startAvcPlayer works the same way.
     */
    public void startHevcPlayer() {
        if(videoSocket != null) {
            hevcSplitter.startSplitter();
            hevcDecoder.start();
        } else {
            sleep10milSec();
            startHevcPlayer();
        }

    }

    public void startAvcPlayer() {
        if(videoSocket != null) {
            avcSplitter.startSplitter();
            avcDecoder.start();
        } else {
            sleep10milSec();
            startAvcPlayer();
        }
    }

    /**
     * The socket gets its URL before it starts. Both codec pipelines start because the codec is
     * only known from the first frame, and the view is set up last.
     */
    public void startPlayer() {
        if (videoSocket != null) {
            videoSocket.setupSocket(urlSocket);
            videoSocket.startSocket();

        }
        startAvcPlayer();
        startHevcPlayer();
        if (videoView != null) {
            videoView.setupVideoView();
        }
    }

    /**
     * Called when the stream turns out to be AVC and on full release; nulling the fields makes a
     * second call do nothing.
     */
    public void releaseHevcPlayer() {
        if (hevcDecoder != null) {
            hevcDecoder.stop();
            hevcDecoder = null;
        }
        if (hevcSplitter != null) {
            hevcSplitter.stopSplitter();
            hevcSplitter = null;
        }
    }

    public void releaseAvcPlayer() {
        if (avcDecoder != null) {
            avcDecoder.stop();
            avcDecoder = null;
        }
        if (avcSplitter != null) {
            avcSplitter.stopSplitter();
            avcSplitter = null;
        }
    }

    /**
     * Each step skips parts that are already null, so a second call only fires the stopped
     * callback again.
     */
    public void releasePlayer() {
        isStop = true;
        isPlaying = false;
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        if (rtpQueue != null) {
            rtpQueue.empty();
            rtpQueue.emptyHevc();
            rtpQueue = null;
        }
        if (videoSocket != null) {
            videoSocket.stopSocket();
            videoSocket = null;
        }
        releaseHevcPlayer();
        releaseAvcPlayer();
        onPlayerStopped();
    }

    public void setPlayerState(IPlayerState iPlayerState) {
        this.iPlayerState = iPlayerState;
    }

    public void onPlayerPlaying() {
        if (iPlayerState != null) {
            isPlaying = true;
            iPlayerState.playing();
        }
    }

    /**
     * Unlike the other callbacks, an error leaves isPlaying unchanged.
     */
    public void onPlayerError() {
        if (iPlayerState != null) {
            iPlayerState.errorPlayer();
        }
    }

    public void onPlayerLoading() {
        if (iPlayerState != null) {
            isPlaying = false;
            iPlayerState.loading();
        }
    }

    private void onPlayerStopped() {
        if (iPlayerState != null) {
            isPlaying = false;
            iPlayerState.stopVideo();
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Listener set through setPlayerState; its methods run on whichever thread calls the matching
     * on… method.
     */
    public interface IPlayerState {
        void playing();
        void errorPlayer();
        void loading();
        void stopVideo();
    }
}
