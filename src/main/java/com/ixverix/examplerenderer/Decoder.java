/*
 * Wraps one MediaCodec video decoder that renders to a Surface. The constructor creates the codec
 * for the mapped MIME type and calls configure, which also starts it. If that fails, the codec
 * stays null and every later method returns at once. addEncodedData queues the codec configuration
 * only when it differs from the last one queued, then queues the frame through queue, then drains
 * the ready output. updateDimensions restarts the codec and forgets the stored configuration, so
 * it is sent again.
 */
package com.ixverix.examplerenderer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decodes one client's encoded frames with a MediaCodec and renders them to the client's surface.
 */
public class Decoder {
    private static final String TAG = "Decoder";
    /**
     * Up to 10 ms (the value is in microseconds) is waited for a free input buffer before a frame
     * is dropped.
     */
    private static final long TIMEOUT_US = 10000;

    private final Surface surface;
    private final String mimeType;
    private MediaCodec codec = null;
    private int width;
    private int height;
    // The codec configuration last queued, sent again when the stream's configuration changes
    private byte[] infoData = null;

    public Decoder(Surface surface, Codec codec, int width, int height) {
        this.surface = surface;
        this.mimeType = getMimeType(codec);
        this.width = width;
        this.height = height;

        try {
            this.codec = MediaCodec.createDecoderByType(mimeType);
            configure();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to create a " + mimeType + " decoder", e);
            // Releases a codec that was created but failed to configure or start, so no
            // half-set-up codec is kept.
            if (this.codec != null) this.codec.release();
            this.codec = null;
        }
    }

    private static String getMimeType(Codec codec) {
        switch (codec) {
            case HEVC:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case VP8:
                return MediaFormat.MIMETYPE_VIDEO_VP8;
            // Every other Codec value, such as H264, maps to AVC.
            default:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    /**
     * Queues the codec configuration when it is new, then the frame, and releases the output that
     * is ready. A skipped frame still feeds the codec, but its output is not rendered.
     */
    void addEncodedData(byte[] data, int length, byte[] infoData, long timestamp, boolean skipDecode) {
        if (codec == null) return;

        try {
            if (infoData != null && !Arrays.equals(infoData, this.infoData)) {
                queue(infoData, infoData.length, timestamp, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                // A copy is kept so that later changes to the caller's array cannot make the
                // content comparison miss a new configuration.
                this.infoData = infoData.clone();
            }
            queue(data, length, timestamp, 0);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;
            // Drains without waiting. Negative results other than INFO_TRY_AGAIN_LATER, such as a
            // format change, are passed over and the loop asks again.
            while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    codec.releaseOutputBuffer(index, !skipDecode);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to decode a frame", e);
        }
    }

    // Reconfigures the codec for a new size; the configuration is queued again with the next frame
    void updateDimensions(int width, int height) {
        if (codec == null || (width == this.width && height == this.height)) return;

        this.width = width;
        this.height = height;
        // With null stored, Arrays.equals fails on the next frame, so even an unchanged
        // configuration is queued to the restarted codec.
        this.infoData = null;
        try {
            // stop returns the codec to its unconfigured state, which configure needs.
            codec.stop();
            configure();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to reconfigure the decoder for " + width + "x" + height, e);
        }
    }

    void close() {
        if (codec == null) return;

        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to stop the decoder", e);
        }
        // Release runs even when stop failed, and the null codec turns every later call into a
        // no-op.
        codec.release();
        codec = null;
    }

    private void configure() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    private void queue(byte[] data, int length, long timestamp, int flags) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            Log.w(TAG, "No input buffer for a frame at " + timestamp);
            return;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        // data must hold at least length bytes, and length must fit the input buffer.
        buffer.put(data, 0, length);
        codec.queueInputBuffer(index, 0, length, timestamp, flags);
    }
}
