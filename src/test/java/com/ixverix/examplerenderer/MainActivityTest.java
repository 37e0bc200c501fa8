/*
 * Exercises MainActivity under Robolectric through the ReflectorWrapper the activity itself
 * created, calling its listener methods the way the native engine would. setUp registers an AVC
 * decoder with ShadowMediaCodec whose callbacks record every input buffer and every configured
 * surface, so tests can count what reached the decoder and where it renders. Tests connect clients
 * with connect, give their views a 640x480 surface with giveSurface, and then check status text,
 * child views, transforms, dialogs, toasts or playback state. tearDown clears the registered
 * codecs so one test's decoder does not carry into the next.
 */
package com.ixverix.examplerenderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.mdns.Manager;
import com.ixverix.mdns.Responder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the app as its host does, with a stand-in sender calling the activity's own
 * ReflectorWrapper as the native engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReflectorWrapper sender;
    // What reaches the host's H264 decoder, and the surface it renders to
    private final List<byte[]> decoded = new ArrayList<>();
    /**
     * One entry per configure call, null when the decoder was configured without a surface.
     */
    private final List<Surface> configuredSurfaces = new ArrayList<>();

    @Before
    public void setUp() {
        // The two 1024 values set the shadow codec's buffer sizes. process copies the whole input,
        // so each queued buffer becomes one entry in decoded.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] bytes = new byte[in.remaining()];
                        in.get(bytes);
                        decoded.add(bytes);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configuredSurfaces.add(surface);
                    }
                }));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Reading the private field means calls go through the same wrapper the activity started
        // and listens to.
        sender = ReflectionHelpers.getField(activity, "reflector");
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private ViewGroup clients() {
        return activity.findViewById(R.id.clients);
    }

    private ClientView connect(int clientIndex) {
        sender.clientDidConnect(clientIndex);
        // Called on the main thread, the activity's runOnUiThread runs at once, so the new view is
        // already the last child.
        return (ClientView) clients().getChildAt(clients().getChildCount() - 1);
    }

    private Surface giveSurface(ClientView clientView) {
        // A 640x480 texture makes the view create its Surface. The private field is read back so
        // tests can compare it with what the decoder got.
        clientView.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        return ReflectionHelpers.getField(clientView, "surface");
    }

    @Test
    public void startsReadyAndClosingStopsEverything() {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(Responder.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.status_ready, sender.getName(), sender.getIPAddress()), status());
        // A started reflector holds a nonzero native pointer, and after destroy it is 0.
        assertTrue(sender.getNativePointer() != 0);

        sender.bonjourFailure();
        assertEquals("Bonjour failure", status());

        connect(0);
        // Client 0 has no surface yet, but its frame still reaches the decoder, making decoded
        // hold one entry.
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {1}, 1, null, 0, 0);
        controller.pause().stop().destroy();
        assertEquals("Stopped", status());
        assertEquals(0, sender.getNativePointer());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Manager.stop in onDestroy must leave its stop action as the last broadcast.
        assertEquals(Manager.getStopper(), broadcasts.get(broadcasts.size() - 1).getAction());
        // Every client was closed: a late frame reaches no decoder
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {2}, 1, null, 0, 0);
        assertEquals(1, decoded.size());
    }

    @Test
    public void clientsConnectFromEngineThreadsAndAreDropped() throws InterruptedException {
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                sender.clientDidConnect(3);
                sender.clientDidConnect(4);
            }
        });
        engine.start();
        engine.join();
        // Connecting off the main thread queues the view work, so the looper must be idled before
        // the two views appear, in connect order.
        shadowMainLooper().idle();
        assertEquals(2, clients().getChildCount());
        ClientView third = (ClientView) clients().getChildAt(0);
        ClientView fourth = (ClientView) clients().getChildAt(1);

        Surface surface = giveSurface(third);
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {1}, 1, null, 0, 3);
        assertSame(surface, configuredSurfaces.get(0));

        sender.clientDidDisconnect(3);
        assertEquals(1, clients().getChildCount());
        assertSame(fourth, clients().getChildAt(0));

        sender.disableMirroringClient(4);
        assertEquals(0, clients().getChildCount());
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {2}, 1, null, 0, 4);
        // Only the frame for client 3 was decoded; client 4 was dropped before its frame arrived.
        assertEquals(1, decoded.size());
    }

    @Test
    public void framesReachTheDecoderAndTheViewFitsThePicture() {
        ClientView clientView = connect(1);
        giveSurface(clientView);
        byte[] config = {0, 0, 0, 1, 0x67};
        // More frames than the codec has buffers: each output must be released to go on
        for (int frame = 0; frame != 12; ++frame) {
            // Only the first byte of each two-byte array is queued, since the length is 1, and the
            // same config passed with every frame is queued once.
            sender.mirroringClientHasFrame(Codec.H264, new byte[] {(byte) frame, 9}, 1, config, frame * 1000L, 1);
        }
        // That makes 13 entries: the config once plus 12 frames, where entry 12 is frame 11
        // without its trailing 9.
        assertEquals(13, decoded.size());
        assertArrayEquals(config, decoded.get(0));
        assertArrayEquals(new byte[] {11}, decoded.get(12));

        // A new size reconfigures the decoder, which then takes the configuration again
        sender.setMirroringClientFrame(1280, 720, 0, 0, 0, "phone", 1);
        // Entry 13 is the config again and entry 14 is frame 12; the second configured surface
        // comes from the reconfigure.
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {12}, 1, config, 12000L, 1);
        assertArrayEquals(config, decoded.get(13));
        assertEquals(2, configuredSurfaces.size());
        // 1280x720 fits a 640x480 view as 640x360, centred
        RectF picture = new RectF(0, 0, 640, 480);
        ((TextureView) clientView.getChildAt(0)).getTransform(null).mapRect(picture);
        // The scale is min(640/1280, 480/720) = 0.5, giving 640x360, and (480 - 360) / 2 = 60 is
        // the top offset.
        assertEquals(new RectF(0, 60, 640, 420), picture);

        // With a 90 degree turn, 720x1280 is laid out as 1280x720, so the same rectangle results.
        sender.setMirroringClientFrame(720, 1280, 0, 0, 90, "phone", 1);
        picture.set(0, 0, 640, 480);
        ((TextureView) clientView.getChildAt(0)).getTransform(null).mapRect(picture);
        assertEquals(new RectF(0, 60, 640, 420), picture);

        // A destroyed surface closes the decoder: the next frame builds a fresh one
        clientView.onSurfaceTextureDestroyed(null);
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {13}, 1, config, 13000L, 1);
        // The 720x1280 update reconfigured once more, making three, and the fresh decoder adds the
        // fourth, configured after the surface was gone.
        assertEquals(4, configuredSurfaces.size());
        assertNull(configuredSurfaces.get(3));
        // A new decoder starts with no stored configuration, so entry 15 is the config again and
        // entry 16 is frame 13.
        assertArrayEquals(config, decoded.get(15));

        // A frame for a client that never connected is ignored
        sender.mirroringClientHasFrame(Codec.H264, new byte[] {14}, 1, config, 14000L, 9);
        // Still 17, because nothing was queued for client 9.
        assertEquals(17, decoded.size());
    }

    @Test
    public void cursorIsDrawnMovedAndCleared() {
        ClientView clientView = connect(2);
        giveSurface(clientView);
        // A 640x480 frame fills the 640x480 view at scale 1, so the cursor sits at its own
        // coordinates.
        sender.setMirroringClientFrame(640, 480, 0, 0, 0, "laptop", 2);
        View cursor = clientView.getChildAt(1);

        // A stride of 64 is 16 pixels of 4 bytes, matching the 16 * 16 * 4 byte buffer.
        sender.hasNewCursor(16, 16, 64, new byte[16 * 16 * 4], 2);
        sender.movedCursor(100, 50, 2);
        assertEquals(View.VISIBLE, cursor.getVisibility());
        ViewGroup.MarginLayoutParams position = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
        assertEquals(100, position.leftMargin);
        assertEquals(50, position.topMargin);
        assertEquals(16, position.width);

        // A quarter turn shows 720x1280 as 1280x720 at half size, from 60 down
        sender.setMirroringClientFrame(720, 1280, 0, 0, 90, "phone", 2);
        position = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
        // Half scale gives 100 * 0.5 = 50 across, 60 + 50 * 0.5 = 85 down and 16 * 0.5 = 8 wide.
        assertEquals(50, position.leftMargin);
        assertEquals(85, position.topMargin);
        assertEquals(8, position.width);

        sender.clearCursor(2);
        assertEquals(View.INVISIBLE, cursor.getVisibility());
    }

    @Test
    public void onscreenCodeIsShownAndHidden() {
        sender.showOnscreenCode("4821");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("onscreenCode");
        // showNow has committed the dialog by the time showOnscreenCode returns on the main
        // thread, so it is found by tag at once.
        assertEquals("4821", dialog.getArguments().getString("onscreenCode"));
        assertTrue(dialog.getDialog().isShowing());

        sender.hideOnscreenCode();
        // dismiss commits its removal later, so the looper is idled before checking that the
        // dialog is gone.
        shadowMainLooper().idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("onscreenCode"));

        int code = sender.needsOnscreenCode("phone", 6);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("onscreenCode");
        String shown = dialog.getArguments().getString("onscreenCode");
        assertEquals(6, shown.length());
        // The shown text is the returned code padded to six digits, so parsing it gives the same
        // number.
        assertEquals(code, Integer.parseInt(shown));
    }

    @Test
    public void videoPlaysSeeksPausesCompletesAndStops() {
        final List<Integer> completed = new ArrayList<>();
        final List<MediaPlayer> players = new ArrayList<>();
        // Completion must reach the engine, so the test watches what the activity tells it
        ReflectorWrapper engine = new ReflectorWrapper(activity.getFilesDir().getPath(), null, false, activity) {
            @Override
            public void mediaPlayerDidComplete(int clientIndex) {
                completed.add(clientIndex);
            }
        };
        engine.setListener(activity);
        ReflectionHelpers.setField(activity, "reflector", engine);
        String url = "http://localhost/movie.mp4";
        String trailer = "http://localhost/trailer.mp4";
        // The durations are 90500 ms and 10000 ms with no preparation delay, so the movie reads
        // back as 90.5 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(90500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trailer), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // A call in the wrong state fails, as on a device
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                players.add(player);
            }
        });
        connect(5);

        // A new URL while the last one is still loading takes its place
        engine.videoPlaybackWantsToPlay(trailer, 0.0, 5);
        engine.videoPlaybackWantsToPlay(url, 2.0, 5);
        shadowMainLooper().idle();
        // The movie's 90.5 rather than the trailer's 10.0 shows the second URL replaced the first.
        // Playback has not started, so the rate reads 0.0.
        assertEquals(90.5, engine.getVideoPlaybackDuration(5), 0.0);
        assertEquals(0.0, engine.getVideoPlaybackRate(5), 0.0);

        engine.videoPlaybackSetRate(1.0, 5);
        assertEquals(1.0, engine.getVideoPlaybackRate(5), 0.0);
        engine.videoPlaybackSetPosition(30.0, 5);
        // The looper is idled so the seek can finish before the position is read, within 0.01
        // seconds.
        shadowMainLooper().idle();
        assertEquals(30.0, engine.getVideoPlaybackPosition(5), 0.01);
        engine.videoPlaybackSetRate(0.0, 5);
        assertEquals(0.0, engine.getVideoPlaybackRate(5), 0.0);

        shadowOf(players.get(0)).invokeCompletionListener();
        // Completion reaches the engine once, with client index 5, and leaves the position at the
        // full 90.5 seconds.
        assertEquals(Arrays.asList(5), completed);
        assertEquals(90.5, engine.getVideoPlaybackPosition(5), 0.0);

        engine.videoPlaybackWantsToStop(5);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Stopping releases the first player, putting it in END, and a stopped client reports a
        // duration of 0.0.
        assertEquals(0.0, engine.getVideoPlaybackDuration(5), 0.0);

        // Stopping a video that is still loading releases its player too
        engine.videoPlaybackWantsToPlay(url, 0.0, 5);
        engine.videoPlaybackWantsToStop(5);
        // No idle runs here, so the second player is released before its preparation is processed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void connectionRequestsAreShown() {
        sender.acceptClient("Living room phone");
        assertEquals("Accepted Living room phone", ShadowToast.getTextOfLatestToast());
        sender.rejectedConnection("Unknown laptop");
        assertEquals("Rejected connection from Unknown laptop", ShadowToast.getTextOfLatestToast());
    }
}
