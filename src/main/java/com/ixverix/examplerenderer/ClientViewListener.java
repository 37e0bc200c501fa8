package com.ixverix.examplerenderer;

import android.view.Surface;

/**
 * Lets an owner route a ClientView's surface to a decoder or player.
 */
public interface ClientViewListener {
    // Callback for when a surface is available or destroyed
    void clientViewHasSurface(ClientView clientView, Surface surface);
    void clientViewDidDestroySurface(ClientView clientView);
}
