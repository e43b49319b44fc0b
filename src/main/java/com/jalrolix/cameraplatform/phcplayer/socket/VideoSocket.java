/*
 * Receives the camera stream over an OkHttp WebSocket and feeds each binary frame into the
 * player's RTP queue for its codec, tagged with a running sequence index. A HandlerThread started
 * by startSocket carries a watchdog that reconnects when no frame arrives in time. reconnectSocket
 * alternates whether that watchdog is armed. The first frame of each connection picks the codec
 * and releases the other decoder pipeline in the player. socket_state is read by caller threads,
 * the handler thread and OkHttp callbacks, and it guards start, stop and reconnect.
 */
package com.jalrolix.cameraplatform.phcplayer.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalrolix.cameraplatform.phcplayer.decoder.data.DataStruct;
import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class VideoSocket {
    private static final String TAG = VideoSocket.class.getCanonicalName();

    private static final int NORMAL_CLOSURE_STATUS = 1000;
    /**
     * Static, so every VideoSocket shares it; its parity sets monitoring after each reconnect.
     */
    private static int reconnectCount = 0;

    private static long linkIndex = 0;

    /**
     * Sequence index for enqueued frames, synchronized because OkHttp callbacks call it; each new
     * VideoSocket resets the static counter to 0.
     */
    static synchronized long nextLinkIndex() {
        return linkIndex++;
    }

    private VtsPlayer vtsPlayer;
    private HandlerThread socketHandlerThread;
    public Handler socketHandler;
    private OkHttpClient httpClient;
    private WebSocket webSocket;

    /**
     * Whether connectSocket and onMessage arm the no-frame watchdog; it starts on and flips on
     * each reconnect.
     */
    private boolean monitoring = true;
    /**
     * Counts failure-driven reconnects for this instance, capped at 10 and not reset.
     */
    private int retryCount = 0;
    private String sourceUrl = "";
    private class SocketHandler extends Handler {
        SocketHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the socket HandlerThread; a connected message only records the state.
            switch (msg.what) {
                case RTCSocketNewMessage.MSG_START_SOCKET:
                    startSocket();
                    break;
                case RTCSocketNewMessage.MSG_STOP_SOCKET:
                    stopSocket();
                    break;
                case RTCSocketNewMessage.MSG_RECONNECT_SOCKET:
                    reconnectSocket();
                    break;
                case RTCSocketNewMessage.MSG_SOCKET_CONNECTED:
                    socket_state = SOCKET_STATE.SOCKET_CONNECTED;
                default:
                    return;
            }
        }
    }

    private enum SOCKET_STATE {SOCKET_INVALID, SOCKET_STARTED, SOCKET_RECONNECTING, SOCKET_CONNECTED, SOCKET_STOPPED};
    public SOCKET_STATE socket_state;

    public VideoSocket(VtsPlayer vtsPlayer) {
        this.vtsPlayer = vtsPlayer;

        httpClient = new OkHttpClient().newBuilder().build();
        socketHandlerThread = new HandlerThread("SocketHandler");

        socket_state = SOCKET_STATE.SOCKET_INVALID;

        linkIndex = 0;
    }

    public void setupSocket(String url) {
        sourceUrl = url;
    }

    /**
     * The state check stops a started socket from being started again. getLooper waits until the
     * thread's looper exists, so the handler is ready before connectSocket posts the watchdog to
     * it.
     */
    public void startSocket() {
        if (socket_state != SOCKET_STATE.SOCKET_STARTED) {
            httpClient.dispatcher().setMaxRequestsPerHost(10);
            socketHandlerThread.start();
            socketHandler = new SocketHandler(socketHandlerThread.getLooper());

            connectSocket();
            socket_state = SOCKET_STATE.SOCKET_STARTED;
        }
    }

    public synchronized void stopSocket() {
        try {
            try {
                if (socket_state != SOCKET_STATE.SOCKET_STOPPED) {
                    //remove all message
                    if (socketHandler == null) {
                        // Never started, so there is nothing to tear down and the state is left as
                        // it was.
                        return;
                    }
                    // Stopped before cancelling, so the listener's onFailure doesn't reconnect.
                    socket_state = SOCKET_STATE.SOCKET_STOPPED;
                    socketHandler.removeCallbacksAndMessages(null);
                    socketHandlerThread.quitSafely();
                    socketHandlerThread = null;
                    socketHandler = null;

                    //cancel request and connection okhttp
                    httpClient.dispatcher().cancelAll();
                    httpClient = null;

                    //close socket
                    webSocket.cancel();
                    webSocket.close(NORMAL_CLOSURE_STATUS, null);
                    webSocket = null;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
            // Also reached after an exception in the block above, so the state still ends as
            // stopped.
            socket_state = SOCKET_STATE.SOCKET_STOPPED;
        } catch (NullPointerException e1) {}
    }

    /**
     * Watchdog that fires when no frame arrived within rtpEnqueueTimeout of its last posting, e.g.
     * 300 ms after connecting or 2000 ms after the latest frame; it forces a reconnect unless
     * stopped.
     */
    public Runnable monitorRtpEnqueue = () -> {
        if (socket_state != SOCKET_STATE.SOCKET_STOPPED) {
            reconnectSocket();
        }
    };

    /**
     * A new connection that sends nothing within 300 ms is retried, while a running stream may
     * pause up to 2000 ms.
     */
    private final static int firstRtpEnqueueTimeout = 300;
    private final static int runningRtpEnqueueTimeout = 2000;
    public int rtpEnqueueTimeout;
    /**
     * The state is set to reconnecting before connectSocket, so its connected check lets it
     * through. A new socket opens only if one was held and close cleared it.
     */
    public synchronized void reconnectSocket() {
        if (socket_state != SOCKET_STATE.SOCKET_STOPPED) {
            if (socketHandler != null && monitorRtpEnqueue != null) {
                socketHandler.removeCallbacks(monitorRtpEnqueue);
            }
            if (webSocket != null) {
                //close socket
                try {
                    webSocket.close(NORMAL_CLOSURE_STATUS, null);
                    webSocket = null;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    e.printStackTrace();
                }
                socket_state = SOCKET_STATE.SOCKET_RECONNECTING;

                connectSocket();
            }

        }

        // Runs even when stopped. With the static count at 0, the first reconnect makes it 1 and
        // turns monitoring off, and the second makes it 2 and turns it on.
        reconnectCount++;
        if (reconnectCount%2 == 0) {
            monitoring = true;
        } else {
            monitoring = false;
        }

    }

    /**
     * Opens only when not connected, no socket is held and a URL is set; each connection gets a
     * new listener, so the codec check runs again after a reconnect.
     */
    private void connectSocket() {
        try {
            if (socket_state != SOCKET_STATE.SOCKET_CONNECTED) {
                if (webSocket == null) {
                    if(sourceUrl != null) {
                        webSocket = httpClient.newWebSocket(new Request.Builder().url(sourceUrl).build(), new RTCSocketNewListener());
                        if (monitoring) {
                            rtpEnqueueTimeout = firstRtpEnqueueTimeout;
                            if(monitorRtpEnqueue != null) {
                                socketHandler.postDelayed(monitorRtpEnqueue, rtpEnqueueTimeout);
                            }

                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    private final class RTCSocketNewListener extends WebSocketListener {
        private boolean firstMessage = true;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            try {
                // A text ping goes out as soon as the socket opens.
                webSocket.send("PING");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            byte[] byteArray = bytes.toByteArray();
            // Byte 1 carries the codec, 1 for AVC and 2 for HEVC; every frame must hold at least
            // two bytes because this read sits outside the try.
            byte frameType = byteArray[1];
            if (firstMessage) {
                firstMessage = false;
                // On the first frame, 0x01 drops the HEVC pipeline and 0x02 drops the AVC one; any
                // other value stops the whole player and discards the frame.
                switch (frameType) {
                    case 0x01:
                        vtsPlayer.releaseHevcPlayer();
                        break;
                    case 0x02:
                        vtsPlayer.releaseAvcPlayer();
                        break;
                    default:
                        vtsPlayer.releasePlayer();
                        return;
                }
                if(socketHandler != null) {
                    socketHandler.sendEmptyMessage(RTCSocketNewMessage.MSG_SOCKET_CONNECTED);
                }

            }
            try {
                if(frameType  == 1) {
                    // Frames with any other type byte are ignored.
                    vtsPlayer.getRtpQueue().enqueue(nextLinkIndex(), new DataStruct(bytes.toByteArray()));
                    if(socketHandler != null) {
                        // Each frame pushes the watchdog back by 2000 ms; with monitoring off, the
                        // pending one is only removed.
                        socketHandler.removeCallbacks(monitorRtpEnqueue);
                        if (monitoring) {
                            rtpEnqueueTimeout = runningRtpEnqueueTimeout;
                            socketHandler.postDelayed(monitorRtpEnqueue, rtpEnqueueTimeout);
                        }
                    }

                } else if(frameType == 2) {
                    vtsPlayer.getRtpQueue().enqueueHevc(nextLinkIndex(), new DataStruct(bytes.toByteArray()));
                    if(socketHandler != null) {
                        socketHandler.removeCallbacks(monitorRtpEnqueue);
                        if (monitoring) {
                            rtpEnqueueTimeout = runningRtpEnqueueTimeout;
                            socketHandler.postDelayed(monitorRtpEnqueue, rtpEnqueueTimeout);
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }

        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.e(TAG, "onClosing " + reason + code);
            webSocket.cancel();
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e(TAG, "onFailure " + t.getMessage());
            // reconnectSocket opens nothing once stopSocket has marked the state stopped.
            if (retryCount < 10) {
                retryCount++;
                reconnectSocket();
            }
        }
    }

    public class RTCSocketNewMessage {
        static final int MSG_SETUP_SOCKET = 0;
        static final int MSG_START_SOCKET = 1;
        static final int MSG_RECONNECT_SOCKET = 2;
        static final int MSG_STOP_SOCKET = 3;
        static final int MSG_SOCKET_CONNECTED = 4;
    }
}
