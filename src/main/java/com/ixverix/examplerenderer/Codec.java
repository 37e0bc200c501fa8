/*
 * Names the video codecs that addEncodedFrame hands over when building a decoder.
 */
package com.ixverix.examplerenderer;

public enum Codec {
    H264,
    HEVC,
    VP8
}
