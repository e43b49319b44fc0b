/*
 * Drives the view and player end to end against a local stream server and a recording decoder. Two
 * tests build Annex-B clips of generated NAL units and check that each unit arrives at the decoder
 * whole, with its start code and in order, and that unmounting releases the surface and closes the
 * single connection. The others use the player directly to check its state callbacks across two
 * setups, the retry count on failed connections, and release on a first packet of unknown type.
 */
package com.miteno.dienbien.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;

import com.jalrolix.cameraplatform.phcplayer.player.VtsPlayer;
import com.jalrolix.cameraplatform.phcplayer.ui.PhcVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okio.ByteString;
import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A made-up NAL unit of that size behind its header; no start code can stand in it. */
    private static byte[] nal(int size, int... header) {
        byte[] nal = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes after the header run 1 + i % 251, between 1 and 251 and never zero, so no 00
            // 00 01 appears; nal(6, 0x68) is 68 02 03 04 05 06.
            nal[i] = (byte) (i < header.length ? header[i] : 1 + i % 251);
        }
        return nal;
    }

    private static byte[] withStartCode(byte[] nal) {
        return ByteBuffer.allocate(4 + nal.length).put(START_CODE).put(nal).array();
    }

    private File clip(String name, byte[]... nalUnits) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] nal : nalUnits) {
            stream.writeBytes(withStartCode(nal));
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), stream.toByteArray());
        return file;
    }

    private void assertViewPlays(String mimeType, File clip, byte[]... nalUnits) throws Exception {
        // The recording decoder must be registered before the player creates its codec.
        List<byte[]> input = ReactHost.decoderInput(mimeType);
        ReactHost host = new ReactHost();
        try (StreamServer server = new StreamServer(clip)) {
            PhcVideoView view = host.mount(server.getUrl());
            // await returns after 10 s at most; the exact count is checked once the server is
            // closed.
            assertTrue(ReactHost.await(() -> input.size() >= nalUnits.length, 10_000));
            // Taken before unmounting, so its release can be checked afterwards.
            SurfaceTexture shown = ((TextureView) view.getChildAt(0)).getSurfaceTexture();
            host.unmount(view);
            assertTrue(ReactHost.released.contains(shown));
            assertTrue(server.awaitClosed(5));
            // The pause leaves room for any reconnect, and the count must still be one.
            Thread.sleep(300);
            assertEquals(1, server.getConnections());
        }
        // Exactly as many units as were written, none split, merged or reordered.
        assertEquals(nalUnits.length, input.size());
        for (int i = 0; i < nalUnits.length; i++) {
            assertArrayEquals(withStartCode(nalUnits[i]), input.get(i));
        }
    }

    @Test
    public void anH264StreamReachesTheDecoderThroughTheViewUntilUnmounted() throws Exception {
        // The 3000-byte unit must arrive as one piece however the server packs it into packets.
        byte[][] nalUnits = {nal(20, 0x67), nal(6, 0x68), nal(3000, 0x65), nal(900, 0x41)};
        assertViewPlays(MediaFormat.MIMETYPE_VIDEO_AVC, clip("clip.h264", nalUnits), nalUnits);
    }

    @Test
    public void anH265StreamReachesTheDecoderThroughTheViewUntilUnmounted() throws Exception {
        // H.265 headers are two bytes, so each unit carries both before its body.
        byte[][] nalUnits = {nal(24, 0x40, 0x01), nal(40, 0x42, 0x01), nal(8, 0x44, 0x01), nal(3000, 0x26, 0x01), nal(700, 0x02, 0x01)};
        assertViewPlays(MediaFormat.MIMETYPE_VIDEO_HEVC, clip("clip.h265", nalUnits), nalUnits);
    }

    /**
     * Each callback appends its name, giving the order of state changes.
     */
    private static VtsPlayer player(List<String> states) {
        VtsPlayer player = new VtsPlayer();
        player.setPlayerState(new VtsPlayer.IPlayerState() {
            public void playing() { states.add("playing"); }
            public void errorPlayer() { states.add("errorPlayer"); }
            public void loading() { states.add("loading"); }
            public void stopVideo() { states.add("stopVideo"); }
        });
        return player;
    }

    @Test
    public void theStateGoesToPlayingAtTheFirstFrameAndToStopVideoOnRelease() throws Exception {
        // The player's codec needs a registered AVC decoder even though this test reads no input.
        ReactHost.decoderInput(MediaFormat.MIMETYPE_VIDEO_AVC);
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        VtsPlayer player = player(states);
        try (StreamServer server = new StreamServer(clip("clip.h264", nal(20, 0x67), nal(6, 0x68), nal(3000, 0x65)))) {
            PhcVideoView view = new PhcVideoView(RuntimeEnvironment.getApplication());
            player.setupUrlSocket(view, server.getUrl());
            // Without a SurfaceTexture the decoder keeps waiting for a Surface and never plays.
            ReactHost.display(view);
            assertTrue(ReactHost.await(() -> states.contains("playing"), 10_000));
            // The same player is set up again after release and must reach playing a second time.
            player.releasePlayer();

            states.clear();
            view = new PhcVideoView(RuntimeEnvironment.getApplication());
            player.setupUrlSocket(view, server.getUrl());
            ReactHost.display(view);
            assertTrue(ReactHost.await(() -> states.contains("playing"), 10_000));
            player.releasePlayer();
        }
        assertFalse(states.contains("errorPlayer"));
        // Release ends on stopVideo, and no error shows at any point.
        assertEquals("stopVideo", states.get(states.size() - 1));
    }

    @Test
    public void aFailingConnectionIsRetriedTenTimesInAll() throws Exception {
        MockWebServer server = new MockWebServer();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start(InetAddress.getLoopbackAddress(), 0);
        VtsPlayer player = player(new ArrayList<>());
        player.setupUrlSocket(new PhcVideoView(RuntimeEnvironment.getApplication()),
                server.url("/").toString().replaceFirst("^http", "ws"));

        // Eleven requests are the first attempt plus ten retries; after 500 ms more the count must
        // not have grown.
        assertTrue(ReactHost.await(() -> server.getRequestCount() >= 11, 10_000));
        Thread.sleep(500);
        assertEquals(11, server.getRequestCount());
        player.releasePlayer();
        server.shutdown();
    }

    @Test
    public void aFirstMessageOfUnknownTypeReleasesThePlayer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Answers the player's first text message with a 13-byte packet whose byte 1 is 7,
                // unlike the 1 and 2 NalSplitterTest uses for H.264 and H.265.
                webSocket.send(ByteString.of(new byte[]{(byte) 0x80, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x65}));
            }
        }));
        server.start(InetAddress.getLoopbackAddress(), 0);
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        VtsPlayer player = player(states);
        player.setupUrlSocket(new PhcVideoView(RuntimeEnvironment.getApplication()),
                server.url("/").toString().replaceFirst("^http", "ws"));

        assertTrue(ReactHost.await(() -> states.contains("stopVideo"), 10_000));
        // Besides reporting stopVideo, the player itself must be stopped.
        assertTrue(player.isStop());
        server.shutdown();
    }
}
