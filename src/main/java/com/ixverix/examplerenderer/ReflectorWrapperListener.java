/*
 * Receives every event from ReflectorWrapper: each method is called by exactly one forwarding
 * method there, with the same arguments, on the thread that made the native callback. Most are
 * one-way notifications, but four return values that the wrapper hands straight back to native
 * code.
 */
package com.ixverix.examplerenderer;

public interface ReflectorWrapperListener {
    void clientDidConnect(int clientIndex);
    void clientDidDisconnect(int clientIndex);
    void disableClient(int clientIndex);
    void mirroringClientHasFrame(Codec codec, byte[] dataBytes, int dataBytesSize, byte[] extraDataBytes, long pts, int clientIndex);
    void setMirroringClientFrame(int width, int height, int xInset, int yInset, int rotation, String name, int clientIndex);
    void clearCursor(int clientIndex);
    void hasNewCursor(int width, int height, int stride, byte[] imagebuffer, int clientIndex);
    void movedCursor(int x, int y, int clientIndex);
    void hideOnscreenCode();
    void showOnscreenCode(String code);
    /**
     * The int returned here reaches native code unchanged through needsOnscreenCode; codeLength
     * comes from the native side.
     */
    int needsOnscreenCode(String identifier, int codeLength);
    double videoPlaybackGetDuration(int clientIndex);
    double videoPlaybackGetPosition(int clientIndex);
    double videoPlaybackGetRate(int clientIndex);
    void videoPlaybackSetPosition(double position, int clientIndex);
    void videoPlaybackSetRate(double rate, int clientIndex);
    void videoPlaybackWantsToPlay(String urlString, double startPosition, int clientIndex);
    void videoPlaybackWantsToStop(int clientIndex);
    void acceptClient(String identifier);
    void rejectedConnection(String identifier);
    void willStart();
    void didStart();
    void willStop();
    void didStop();
    void bonjourFailure();
}
