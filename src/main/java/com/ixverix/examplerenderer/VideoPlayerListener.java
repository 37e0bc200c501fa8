package com.ixverix.examplerenderer;

/**
 * Listener interface for video playback
 */
public interface VideoPlayerListener {

    /**
     * x and y are the width and height passed to onVideoSizeChanged.
     */
    void videoPlayerChangedSize(VideoPlayer player, int x, int y);

    /**
     * Called from the completion callback when playback reaches the end.
     */
    void videoPlayerDidComplete(VideoPlayer player);

}
