package com.ixverix.examplerenderer;

/**
 * Listener interface for video playback
 */
public interface VideoPlayerListener {

    /**
     * width and height are the video's size as passed to onVideoSizeChanged.
     */
    void videoPlayerChangedSize(VideoPlayer player, int width, int height);

    /**
     * Called from the completion callback when playback reaches the end.
     */
    void videoPlayerDidComplete(VideoPlayer player);

}
