package com.ixverix.examplerenderer;

/**
 * Receives events a Client raises for its video player.
 */
public interface ClientListener {
    // Callback for when the media player completes.
    void clientMediaPlayerDidComplete(Client client);
}
