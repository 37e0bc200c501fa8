/*
 * Holds one client's rendering state: a surface, image dimensions, a cursor bitmap, and a decoder
 * or video player that is created on demand and draws into that surface. The first encoded frame
 * builds the decoder from the surface and dimensions set at that moment, so setSurface and
 * setDimensions must be called before it. setDimensions only stores values, and
 * applyLatestDimensions pushes them to the decoder and view. A player size callback does both
 * steps at once. The cursor bitmap is kept so that a view attached later still shows it, and
 * lock/unlock give other threads one-at-a-time access.
 */
package com.ixverix.examplerenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class Client implements VideoPlayerListener {
    private static final String TAG = "Client";

    // Basic information
    private Context context;
    /**
     * Stays -1 only until the constructor assigns it; used for logging and by getClientIndex.
     */
    private int clientIndex = -1;
    private boolean active = false;
    private ClientListener listener;

    // Rendering and decoding
    private ClientView clientView = null;
    private Decoder decoder = null;
    private VideoPlayer videoPlayer = null;
    private Surface surface = null;
    /**
     * Used for a new Decoder and for the view, and overwritten both by setDimensions and by
     * videoPlayerChangedSize.
     */
    int width = 0;
    int height = 0;
    int xInset = 0;
    int yInset = 0;
    int rotation = 0;

    // Single-permit lock guarding access to this client from other threads
    Semaphore semaphore = null;

    // Cursor information
    Bitmap cursor = null;

    public Client(Context context, int clientIndex) {
        this.clientIndex = clientIndex;
        this.context = context;

        // One permit, so a second lock() blocks until the current holder calls unlock().
        semaphore = new Semaphore(1);

        active = true;
    }

    void lock() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // On interruption the error is logged and the method returns without having taken the
            // permit.
            Log.e(TAG, "Failed to acquire lock for client " + clientIndex);
        }
    }

    void unlock() {
        semaphore.release();
    }

    // Decode a frame and send to the ClientView to be displayed
    void addEncodedFrame(Codec codec, byte[] data, int length, byte[] infoData, long timestamp) {
        addEncodedFrame(codec, data, length, infoData, timestamp, false);
    }

    void addEncodedFrame(Codec codec, byte[] data, int length, byte[] infoData, long timestamp, boolean skipDecode) {
        // The decoder is built once, from the codec, surface and size of the first frame; later
        // calls ignore their codec argument, and size changes reach it only through
        // applyLatestDimensions.
        if(decoder == null) {
            decoder = new Decoder(surface, codec, width, height);
        }

        decoder.addEncodedData(data, length, infoData, timestamp, skipDecode);
    }

    void applyLatestDimensions() {
        if(decoder != null) {
            decoder.updateDimensions(width, height);
        }

        if(clientView != null) {
            clientView.setDimensions(width, height, rotation);
        }
    }

    void closeThreads() {
        if(decoder != null) {
            decoder.close();
            // Clearing the fields lets the next addEncodedFrame or playVideo build fresh
            // instances.
            decoder = null;
        }

        if(videoPlayer != null) {
            videoPlayer.close();
            videoPlayer = null;
        }
    }

    void playVideo(String url, double startPosition) {
        // Create the player on first use, then load the video
        if(this.videoPlayer == null) {
            this.videoPlayer = new VideoPlayer(surface, context);
            // Registering this client routes the player's size and completion callbacks back here.
            this.videoPlayer.setListener(this);
        }
        videoPlayer.loadURL(url, startPosition);
    }

    void stopVideoPlayback() {
        // Stop and release the player, so the next playVideo builds a fresh one
        if(videoPlayer != null) {
            videoPlayer.close();
            videoPlayer = null;
        }
    }

    // Client methods
    void clearCursor() {
        if(clientView == null) return;
        clientView.setCursor(null);
    }

    void movedCursor(int x, int y) {
        // Update the ClientView with a new x,y position
        if(clientView == null) return;
        clientView.moveCursor(x, y);
    }

    void newCursor(int w, int h, int stride, byte[] data) {
        // Render a new cursor into a bitmap and pass it to the ClientView
        cursor = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // Copies the data as packed ARGB_8888 pixels at four bytes each, so a 32x32 cursor needs
        // at least 4096 bytes.
        ByteBuffer bb = ByteBuffer.wrap(data);
        cursor.copyPixelsFromBuffer(bb);

        // The bitmap is stored even without a view, so setClientView can apply it later.
        if(clientView == null) return;
        clientView.setCursor(cursor);
    }

    int getClientIndex() {
        return clientIndex;
    }
    boolean hasClientView() {
        return (clientView != null);
    }
    ClientView getClientView() {
        return clientView;
    }
    boolean getIsActive() {
        return active;
    }
    double getVideoPlaybackDuration() {
        // Divides the player's value by 1000, matching setVideoPlaybackPosition, which multiplies
        // by 1000; a value of 90500 returns 90.5.
        return (videoPlayer == null) ? 0.0 : videoPlayer.getDuration()/1000.0;
    }

    boolean getVideoPlaybackIsPlaying() {
        return (videoPlayer == null) ? false : videoPlayer.getIsPlaying();
    }

    double getVideoPlaybackPosition() {
        return (videoPlayer == null) ? 0.0 : videoPlayer.getPlaybackLocation()/1000.0;
    }

    void setClientView(ClientView clientView) {
        this.clientView = clientView;
        if(clientView != null) {
            clientView.setCursor(cursor);
        }
    }

    void setDimensions(int w, int h, int xInset, int yInset, int rotation) {
        this.width = w;
        this.height = h;
        this.xInset = xInset;
        this.yInset = yInset;
        this.rotation = rotation;
    }

    void setIsActive(boolean active) {
        this.active = active;
    }

    void setListener(ClientListener listener) {
        this.listener = listener;
    }

    void setVideoPlaybackIsPlaying(double rate) {
        if(videoPlayer == null) return;

        // A rate of exactly 1.0 plays; any other rate pauses.
        final boolean playing = (rate == 1.0);

        try {
            if(playing) {
                videoPlayer.play();
            } else {
                videoPlayer.pause();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void setVideoPlaybackPosition(double position) {
        if(videoPlayer == null) return;

        // Truncates toward zero, so 12.3456 becomes 12345.
        final int positionMs = (int)( position*1000 );

        // Seek on the main thread.
        Handler handle = new Handler(Looper.getMainLooper());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    videoPlayer.setPosition(positionMs);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Returns at once; the seek runs later and reads videoPlayer at that time.
        handle.post(run);
    }

    void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void videoPlayerChangedSize(VideoPlayer player, int width, int height) {
        // The player's reported size replaces the stored size, while rotation is left as set by
        // setDimensions.
        this.width = width;
        this.height = height;

        applyLatestDimensions();
    }

    @Override
    public void videoPlayerDidComplete(VideoPlayer player) {
        if(listener != null) {
            // Passes this client so a listener shared by several clients can tell which one
            // finished.
            listener.clientMediaPlayerDidComplete(this);
        }
    }
}
