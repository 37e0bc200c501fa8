/*
 * Hosts the receiver screen. onCreate starts the mDNS service and a ReflectorWrapper with this
 * activity as its listener, and onDestroy undoes both after closing every client. Engine callbacks
 * arrive keyed by client index, and each one looks its client up through getClient, which hides
 * clients that are no longer active. It then either decodes or controls playback on the calling
 * thread under the client's lock, or posts view work to the UI thread. The map is guarded by its
 * own monitor and each Client by its lock. A client enters the map on connect and leaves it
 * through dropClient.
 */
package com.ixverix.examplerenderer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.mdns.Manager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

/**
 * The example renderer's start. It runs the mDNS responder and the reflector, shows the receiver's
 * state and gives every connected client a share of the screen. Engine events arrive on engine
 * threads: view work goes to the UI thread, and frames are decoded on the calling thread under the
 * client's lock.
 */
public class MainActivity extends FragmentActivity implements ReflectorWrapperListener, ClientListener, ClientViewListener {
    private static final String ONSCREEN_CODE_TAG = "onscreenCode";

    private ReflectorWrapper reflector;
    // Reached from engine threads and the UI thread, so it is only used while synchronized on it
    private final HashMap<Integer, Client> clients = new HashMap<>();
    /**
     * Source of the codes made in needsOnscreenCode.
     */
    private final SecureRandom random = new SecureRandom();
    private TextView statusView;
    private LinearLayout clientsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.status);
        clientsLayout = findViewById(R.id.clients);

        Manager.start(this);
        reflector = new ReflectorWrapper(getFilesDir().getAbsolutePath(), null, hasHEVCDecoder(), this);
        // The listener is set before start, so callbacks raised while starting reach this
        // activity.
        reflector.setListener(this);
        reflector.start();
    }

    @Override
    protected void onDestroy() {
        reflector.stop();
        reflector.destroy();
        synchronized (clients) {
            // Here each client lock is taken while the map lock is held. Every other method
            // releases the map lock before locking a client, so the two are never taken in the
            // opposite order.
            for (Client client : clients.values()) {
                closeClient(client);
            }
            clients.clear();
        }
        Manager.stop(this);
        super.onDestroy();
    }

    private static boolean hasHEVCDecoder() {
        // Only REGULAR_CODECS are scanned and encoders are skipped. Any decoder that lists the
        // HEVC MIME type, in any letter case, is enough.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) return true;
            }
        }
        return false;
    }

    // Returns the client only while it is connected and active, so events for others are ignored
    private Client getClient(int clientIndex) {
        synchronized (clients) {
            Client client = clients.get(clientIndex);
            return (client != null && client.getIsActive()) ? client : null;
        }
    }

    private Client getClient(ClientView clientView) {
        synchronized (clients) {
            for (Client client : clients.values()) {
                // Views are matched by identity, and the active flag is not checked here. A client
                // removed by dropClient is simply no longer found.
                if (client.getClientView() == clientView) return client;
            }
        }
        return null;
    }

    private static void closeClient(Client client) {
        client.lock();
        // Marking the client inactive first, under its lock, lets a frame that was already waiting
        // for the lock see the flag and skip decoding.
        client.setIsActive(false);
        client.closeThreads();
        client.unlock();
    }

    // Closes the client and removes its view
    private void dropClient(int clientIndex) {
        final Client client;
        synchronized (clients) {
            // Removal under the map lock makes the drop happen once: a disconnect followed by a
            // disable for the same index finds null the second time.
            client = clients.remove(clientIndex);
        }
        if (client == null) return;

        closeClient(client);
        // Drops come from engine threads, so the view is removed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clientsLayout.removeView(client.getClientView());
            }
        });
    }

    private void setStatus(int status, Object... arguments) {
        // The string is formatted on the calling thread, and only the finished text is posted to
        // the UI thread.
        final String text = getString(status, arguments);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
            }
        });
    }

    private void showMessage(int message, Object... arguments) {
        final String text = getString(message, arguments);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ReflectorWrapperListener methods
    @Override
    public void clientDidConnect(int clientIndex) {
        // The client is in the map, and so receives engine events, before its view exists; the
        // view is built and attached later on the UI thread.
        final Client client = new Client(this, clientIndex);
        client.setListener(this);
        synchronized (clients) {
            clients.put(clientIndex, client);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientView clientView = new ClientView(MainActivity.this);
                clientView.setClientViewListener(MainActivity.this);
                client.lock();
                client.setClientView(clientView);
                client.unlock();
                // Width 0 with weight 1 gives each client view an equal share of the space along
                // the layout's orientation, e.g. half each for two clients.
                clientsLayout.addView(clientView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            }
        });
    }

    @Override
    public void clientDidDisconnect(int clientIndex) {
        dropClient(clientIndex);
    }

    @Override
    public void disableClient(int clientIndex) {
        // A disconnect and a disable both drop the client; whichever comes second does nothing.
        dropClient(clientIndex);
    }

    @Override
    public void mirroringClientHasFrame(Codec codec, byte[] dataBytes, int dataBytesSize, byte[] extraDataBytes, long pts, int clientIndex) {
        Client client = getClient(clientIndex);
        if (client == null) return;

        // Decoding runs here on the engine thread. The lock keeps it apart from the surface
        // changes and dimension updates made on the UI thread.
        client.lock();
        // A client dropped while this frame waited for the lock is no longer active
        if (client.getIsActive()) {
            client.addEncodedFrame(codec, dataBytes, dataBytesSize, extraDataBytes, pts);
        }
        client.unlock();
    }

    @Override
    public void setMirroringClientFrame(final int width, final int height, final int xInset, final int yInset, final int rotation, String name, int clientIndex) {
        final Client client = getClient(clientIndex);
        if (client == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dimensions are applied on the UI thread, under the same lock that frame decoding
                // takes.
                client.lock();
                client.setDimensions(width, height, xInset, yInset, rotation);
                client.applyLatestDimensions();
                client.unlock();
            }
        });
    }

    @Override
    public void clearCursor(int clientIndex) {
        final Client client = getClient(clientIndex);
        if (client == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                client.clearCursor();
            }
        });
    }

    @Override
    public void hasNewCursor(final int width, final int height, final int stride, final byte[] imagebuffer, int clientIndex) {
        final Client client = getClient(clientIndex);
        if (client == null) return;

        // Cursor changes touch views, so they run on the UI thread, and they do not take the
        // client lock.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                client.newCursor(width, height, stride, imagebuffer);
            }
        });
    }

    @Override
    public void movedCursor(final int x, final int y, int clientIndex) {
        final Client client = getClient(clientIndex);
        if (client == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                client.movedCursor(x, y);
            }
        });
    }

    @Override
    public void hideOnscreenCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismiss runs only when a code dialog is present, so a hide without a show does
                // nothing.
                DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(ONSCREEN_CODE_TAG);
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    @Override
    public void showOnscreenCode(final String code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle arguments = new Bundle();
                arguments.putString("onscreenCode", code);
                DialogFragment dialog = new OnscreenCodeDialogFragment();
                dialog.setArguments(arguments);
                // showNow commits at once, so the dialog can be found by its tag as soon as this
                // runs.
                dialog.showNow(getSupportFragmentManager(), ONSCREEN_CODE_TAG);
            }
        });
    }

    // Makes a random code of codeLength digits, shows it and hands it to the engine
    @Override
    public int needsOnscreenCode(String identifier, int codeLength) {
        // nextInt gives 0 to 10^codeLength - 1, and the format pads it with zeros. For example, a
        // length of 4 and a draw of 42 shows "0042" and returns 42; Locale.US keeps the digits
        // ASCII.
        int code = random.nextInt((int) Math.pow(10, codeLength));
        showOnscreenCode(String.format(Locale.US, "%0" + codeLength + "d", code));
        return code;
    }

    @Override
    public double videoPlaybackGetDuration(int clientIndex) {
        Client client = getClient(clientIndex);
        // An unknown or inactive client reports 0.0 for both duration and position.
        return (client == null) ? 0.0 : client.getVideoPlaybackDuration();
    }

    @Override
    public double videoPlaybackGetPosition(int clientIndex) {
        Client client = getClient(clientIndex);
        return (client == null) ? 0.0 : client.getVideoPlaybackPosition();
    }

    @Override
    public double videoPlaybackGetRate(int clientIndex) {
        Client client = getClient(clientIndex);
        // The rate is only ever 1.0 while playing, or 0.0 otherwise, including for a missing
        // client.
        return (client != null && client.getVideoPlaybackIsPlaying()) ? 1.0 : 0.0;
    }

    @Override
    public void videoPlaybackSetPosition(double position, int clientIndex) {
        Client client = getClient(clientIndex);
        if (client == null) return;

        client.setVideoPlaybackPosition(position);
    }

    @Override
    public void videoPlaybackSetRate(double rate, int clientIndex) {
        Client client = getClient(clientIndex);
        if (client == null) return;

        client.setVideoPlaybackIsPlaying(rate);
    }

    @Override
    public void videoPlaybackWantsToPlay(String urlString, double startPosition, int clientIndex) {
        Client client = getClient(clientIndex);
        if (client == null) return;

        // Starting and stopping playback take the client lock, as frame decoding does; the
        // position and rate calls above do not.
        client.lock();
        client.playVideo(urlString, startPosition);
        client.unlock();
    }

    @Override
    public void videoPlaybackWantsToStop(int clientIndex) {
        Client client = getClient(clientIndex);
        if (client == null) return;

        client.lock();
        client.stopVideoPlayback();
        client.unlock();
    }

    @Override
    public void acceptClient(String identifier) {
        showMessage(R.string.client_accepted, identifier);
    }

    @Override
    public void rejectedConnection(String identifier) {
        showMessage(R.string.connection_rejected, identifier);
    }

    @Override
    public void willStart() {
        setStatus(R.string.status_starting);
    }

    @Override
    public void didStart() {
        setStatus(R.string.status_ready, reflector.getName(), reflector.getIPAddress());
    }

    @Override
    public void willStop() {
        setStatus(R.string.status_stopping);
    }

    @Override
    public void didStop() {
        setStatus(R.string.status_stopped);
    }

    @Override
    public void bonjourFailure() {
        setStatus(R.string.status_bonjour_failure);
    }

    // ClientListener methods
    @Override
    public void clientMediaPlayerDidComplete(Client client) {
        // Completion is reported to the engine by the client's index.
        reflector.mediaPlayerDidComplete(client.getClientIndex());
    }

    // ClientViewListener methods
    @Override
    public void clientViewHasSurface(ClientView clientView, Surface surface) {
        Client client = getClient(clientView);
        if (client == null) return;

        client.lock();
        client.setSurface(surface);
        client.unlock();
    }

    // The next frame or video builds a fresh decoder or player
    @Override
    public void clientViewDidDestroySurface(ClientView clientView) {
        Client client = getClient(clientView);
        if (client == null) return;

        client.lock();
        // The client's threads are closed while the old surface is still set, and only then is it
        // cleared, all under the lock that keeps frames out.
        client.closeThreads();
        client.setSurface(null);
        client.unlock();
    }
}
