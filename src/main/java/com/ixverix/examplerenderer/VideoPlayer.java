package com.ixverix.examplerenderer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

/**
 * Encapsulation for common functionality between all aspects of video playing
 */
public class VideoPlayer {
    private static final String TAG = "Reflector"; // logging tag

    private Surface surface;
    private Context context;
    private VideoPlayerListener listener = null;

    private MediaPlayer mediaPlayer;

    private boolean hasCompleted = false;
    private boolean isPlaying = false;
    private boolean isPrepared = false;
    /**
     * Seek target in milliseconds, kept so a seek requested before preparation finishes can be
     * applied in onPrepared.
     */
    private int nextSeekPosition = 0;

    /**
     * The MediaPlayer is not created here but on the first loadURL call, so other calls before
     * then find it null.
     */
    public VideoPlayer(Surface surface, Context context) {
        this.surface = surface;
        this.context = context;
    }

    /**
     * Release any resources associated with the video player
     */
    public void close() {
        if (mediaPlayer != null) {
            try {
                // stop() is called only once preparation has finished; release() frees the player
                // in any state.
                if (isPrepared) {
                    mediaPlayer.stop();
                } else {
                    Log.v(TAG, "In close function : Not prepared, dont call stop");
                }
                mediaPlayer.release();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Media player failed to stop on close in an illegal state", ex);
            }
        }
    }

    /**
     * Load a video from a url path
     * @param url the location of the video
     * @param position the start time in seconds
     */
    public void loadURL(String url, double position) {
        Log.i(TAG, "Media player wants to play " + url);

        boolean wasPrepared;
        // State is reset under the player lock so onPrepared and the getters never see a mix of
        // old and new load state.
        synchronized (this) {
            wasPrepared = isPrepared;
            isPrepared = false;
            hasCompleted = false;
            // Seconds are turned into whole milliseconds with the fraction dropped, e.g. 2.5
            // becomes 2500 and 1.0009 becomes 1000.
            nextSeekPosition = (int)(1000.0 * position);
        }

        // Handle the case of videoPlayer already existing
        if (mediaPlayer != null) {
            // The old player is stopped only if its previous load finished preparing, and is reset
            // in any state. Each step catches its own failure so reset is still tried after a
            // failed stop.
            if (wasPrepared) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException ex) {
                    Log.e(TAG, "Media player failed to stop when loading a URL in an illegal state", ex);
                }
            }

            try {
                mediaPlayer.reset();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Media player failed to reset when loading a URL in an illegal state", ex);
            }
        } else {
            mediaPlayer = new MediaPlayer();
        }

        // All listeners are set again on every load. hasCompleted makes getPlaybackLocation report
        // the full duration once playback ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                hasCompleted = true;
                if (listener != null) {
                    listener.videoPlayerDidComplete(VideoPlayer.this);
                }
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                switch (what) {

                    case MediaPlayer.MEDIA_INFO_UNKNOWN:
                        Log.i(TAG, "Media player info unknown");
                        break;

                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        Log.i(TAG, "Media player info video track lagging");
                        break;

                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.i(TAG, "Media player info video rendering start");
                        break;

                    // Track information changed, useful for streams
                    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        Log.i(TAG, "Media player info metadata update");
                        break;

                    // The media can't be seeked
                    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        Log.i(TAG, "Media player info not seekable");
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.i(TAG, "Media player info buffering start");
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.i(TAG, "Media player info buffering end");
                        break;

                    // Streams have improper layout so seek doesnt work properly
                    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        Log.i(TAG, "Media player info bad interleaving");
                        break;

                    case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                        Log.i(TAG, "Media player info subtitle timed out");
                        break;

                    case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                        Log.i(TAG, "Media player info unsupported subtitle");
                        break;

                    default:
                        Log.i(TAG, "Media player info unhandled: " + what);
                        break;
                }

                // The info is only logged, never handled
                return false;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Applies the seek and play requests that arrived while preparation was still
                // running.
                synchronized (VideoPlayer.this) {
                    isPrepared = true;
                    if (nextSeekPosition != 0) {
                        mp.seekTo(nextSeekPosition);
                    }
                    // isPlaying is set by play() and pause() even before preparation, so an
                    // earlier play() starts playback here.
                    if (isPlaying) {
                        mp.start();
                    }
                }
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                synchronized (VideoPlayer.this) {

                    Log.i(TAG, "Media player seeking complete");
                }
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                if (listener != null) {
                    listener.videoPlayerChangedSize(VideoPlayer.this, width, height);
                }
            }
        });

        // A failed setDataSource is only logged; prepareAsync is still attempted and its
        // IllegalStateException is caught.
        mediaPlayer.setSurface(this.surface);
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to set data source for media player", ex);
        }

        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        try {
            // Returns without waiting; isPrepared turns true only in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Failed to prepare the media player in an invalid state", ex);
        }
    }

    /**
     * Before preparation this only records the request; onPrepared starts playback.
     */
    public void play() {
        synchronized (this) {
            isPlaying = true;
            if (isPrepared) {
                mediaPlayer.start();
            }
        }
    }

    public void pause() {
        synchronized (this) {
            isPlaying = false;
            if (isPrepared) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Get the total duration of the video
     * @return duration in milliseconds or zero if the duration is undetermined
     */
    public int getDuration() {
        // Stays 0 until preparation finishes.
        int duration = 0;
        synchronized (this) {
            if (isPrepared) {
                duration = mediaPlayer.getDuration();
            }
        }
        return duration;
    }

    public boolean getIsPlaying() {
        synchronized (this) {
            return isPlaying;
        }
    }

    /**
     * Get the current location of playback in the video
     * @return the current position of playback or duration if playback is complete
     */
    public int getPlaybackLocation() {
        // 0 before preparation, the full duration after completion, otherwise the current position
        // in milliseconds.
        int position = 0;
        synchronized (this) {
            if (isPrepared) {
                if (hasCompleted) {
                    position = mediaPlayer.getDuration();
                } else {
                    position = mediaPlayer.getCurrentPosition();
                }
            }
        }
        return position;
    }

    /**
     * Not synchronized; callbacks check for null, so passing null stops notifications.
     */
    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Set the position of playback
     * @param millis position in milliseconds to set the playback to
     */
    public void setPosition(int millis) {
        synchronized (this) {
            // Stored in every case so onPrepared seeks here if preparation is still running. A
            // later loadURL overwrites it.
            nextSeekPosition = millis;
            if (isPrepared) {
                mediaPlayer.seekTo(millis);
            }
        }
    }
}
