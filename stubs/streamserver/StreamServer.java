package streamserver;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Stand-in for the camera platform's stream server, which can't be had here. On loopback, for each
 * WebSocket client once it sends "PING", it sends the NAL units of its Annex-B file (H.265 if named
 * .h265, else H.264) as RTP packets, one binary message each: a 12-byte header (payload type 1 for
 * H.264, 2 for H.265), then a single NAL unit packet, or FU-A (H.264) / FU (H.265) fragments for a
 * unit longer than MAX_PAYLOAD; 30 pictures a second, as from a camera.
 */
public class StreamServer implements Closeable {
    private static final int MAX_PAYLOAD = 1400;
    private static final int FPS = 30;

    private final MockWebServer server = new MockWebServer();
    private final File file;
    private final boolean hevc;
    private final CountDownLatch closed = new CountDownLatch(1);

    public StreamServer(File file) throws IOException {
        this.file = file;
        hevc = file.getName().endsWith(".h265");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Client());
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** This server's ws:// address. */
    public String getUrl() {
        return server.url("/").toString().replaceFirst("^http", "ws");
    }

    /** How many clients have connected. */
    public int getConnections() {
        return server.getRequestCount();
    }

    /** Waits until a client's socket has closed. */
    public boolean awaitClosed(long seconds) throws InterruptedException {
        return closed.await(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** The NAL units of an Annex-B stream, without their start codes. */
    public static List<byte[]> nalUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                if (start >= 0) {
                    units.add(trim(stream, start, i));
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) {
            units.add(trim(stream, start, stream.length));
        }
        return units;
    }

    private static byte[] trim(byte[] stream, int start, int end) {
        while (end > start && stream[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOfRange(stream, start, end);
    }

    private final class Client extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if ("PING".equals(text)) {
                new Thread(() -> stream(webSocket)).start();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            closed.countDown();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed.countDown();
        }
    }

    private void stream(WebSocket webSocket) {
        int ssrc = ThreadLocalRandom.current().nextInt();
        int sequence = 0;
        int timestamp = 0;
        try {
            for (byte[] nal : nalUnits(Files.readAllBytes(file.toPath()))) {
                int type = hevc ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
                if (nal.length <= MAX_PAYLOAD) {
                    if (!send(webSocket, ssrc, sequence++, timestamp, new byte[0], nal, 0, nal.length)) {
                        return;
                    }
                } else {
                    int headerLength = hevc ? 2 : 1;
                    for (int from = headerLength; from < nal.length; from += MAX_PAYLOAD) {
                        int to = Math.min(nal.length, from + MAX_PAYLOAD);
                        int fuHeader = (from == headerLength ? 0x80 : 0) | (to == nal.length ? 0x40 : 0) | type;
                        byte[] prefix = hevc
                                ? new byte[]{(byte) ((nal[0] & 0x81) | (49 << 1)), nal[1], (byte) fuHeader}
                                : new byte[]{(byte) ((nal[0] & 0xE0) | 28), (byte) fuHeader};
                        if (!send(webSocket, ssrc, sequence++, timestamp, prefix, nal, from, to)) {
                            return;
                        }
                    }
                }
                if (hevc ? type < 32 : type >= 1 && type <= 5) {
                    timestamp += 90000 / FPS;
                    Thread.sleep(1000 / FPS);
                }
            }
        } catch (IOException | InterruptedException e) {
            webSocket.close(1011, e.toString());
        }
    }

    private boolean send(WebSocket webSocket, int ssrc, int sequence, int timestamp, byte[] prefix,
                         byte[] nal, int from, int to) {
        ByteBuffer packet = ByteBuffer.allocate(12 + prefix.length + to - from);
        packet.put((byte) 0x80).put((byte) (hevc ? 2 : 1)).putShort((short) sequence).putInt(timestamp).putInt(ssrc);
        packet.put(prefix).put(nal, from, to - from);
        return webSocket.send(ByteString.of(packet.array()));
    }
}
