/*
 * Bridges Java and a native reflector. Calls go down through the native methods, and the native
 * layer calls back into the public forwarding methods, each of which passes its arguments
 * unchanged to the current ReflectorWrapperListener. Construction runs the native initialize with
 * the given base path, address, HEVC flag and context. The listener is attached separately after
 * construction, so until setListener runs, callbacks are dropped and the query callbacks return
 * zero.
 */
package com.ixverix.examplerenderer;

import android.content.Context;

/**
 * Java wrapper around the native reflector. Events from the native layer are forwarded to the
 * <code>ReflectorWrapperListener</code>.
 */
public class ReflectorWrapper {

    // Used to load the 'reflector' and 'native-lib' libraries when the class is loaded.
    static {
        // Runs once at class initialization, so both libraries are loaded before the constructor's
        // native initialize call or any other native method can run.
        System.loadLibrary("reflector");
        System.loadLibrary("native-lib");
    }

    /**
     * Null until setListener is called; every forwarding method checks it, so a missing listener
     * means events are ignored instead of causing a NullPointerException.
     */
    private ReflectorWrapperListener listener;
    private long nativePointer; //pointer to instance of native reflector that this wrapper can use

    /**
     * begins setup of a new reflector
     * @param basePath base path where relevant files are stored
     */
    public ReflectorWrapper(final String basePath, final String mirroringClientFixedIPAddress, final boolean shouldUseHEVC, Context context) {
        super();

        //initialize the underlying native reflector object. gives java a pointer to use for further calls
        this.initialize(basePath, mirroringClientFixedIPAddress, shouldUseHEVC, context);
    }

    //the listener that will be notified of all events coming from the c++ layer
    public void setListener(ReflectorWrapperListener inListener) {
        // Later callbacks go to whichever listener is stored when they arrive, and null turns
        // forwarding off; any event raised inside the constructor's initialize call comes before a
        // listener can be set.
        this.listener = inListener;
    }

    //simple getter that returns the nativePointer
    public long getNativePointer() {
        return this.nativePointer;
    }

    //setter for the nativePointer
    public void setNativePointer(long inPointer) {
        // initialize returns nothing, so a value can reach this field only through this setter or
        // a direct field write from native code.
        this.nativePointer = inPointer;
    }

    /**
     * Control calls into the native reflector, usable once the constructor has run initialize; the
     * Java side adds no state checks, so any rules on call order live in native code.
     */
    public native void start();
    public native void stop();
    public native void restart();
    public native void disconnectAllClients();
    public native void disconnectClient(int clientIndex);
    public native void mediaPlayerDidComplete(int clientIndex);
    public native void destroy();

    public native void disableMiracast(boolean disable);
    public native void disableAirPlay(boolean disable);
    public native void disableChromecast(boolean disable);

    public native void castRefresh();
    public native void networkRefresh();

    public native void startPerformanceCollection();
    public native String stopPerformanceCollection();

    public native String getName();
    public native String getIPAddress();

    /**
     * Private, so it runs only from the constructor, once per wrapper.
     */
    private native void initialize(String basePath, String mirroringClientFixedIPAddress, boolean shouldUseHEVC, Context context);

    /**
     * Callbacks from native code start here; each one calls the listener directly, on the same
     * thread that made the callback.
     */
    public void clientDidConnect(int clientIndex) {
        if (this.listener != null) {
            this.listener.clientDidConnect(clientIndex);
        }
    }
    public void clientDidDisconnect(int clientIndex) {
        if (this.listener != null) {
            this.listener.clientDidDisconnect(clientIndex);
        }
    }
    /**
     * Have the ReflectorWrapperListener drop a client.
     * @param clientIndex the client index of the client we should drop
     */
    public void disableMirroringClient(int clientIndex) {
        // Forwards to the listener's disableClient, whose name differs from this method's.
        if (this.listener != null) {
            this.listener.disableClient(clientIndex);
        }
    }
    /**
     * The frame length travels separately from the dataBytes array and is passed on unchanged with
     * codec, extra data and pts.
     */
    public void mirroringClientHasFrame(Codec codec, byte[] dataBytes, int dataBytesSize, byte[] extraDataBytes, long pts, int clientIndex) {
        if (this.listener != null) {
            this.listener.mirroringClientHasFrame(codec, dataBytes, dataBytesSize, extraDataBytes, pts, clientIndex);
        }
    }
    public void setMirroringClientFrame(int width, int height, int xInset, int yInset, int rotation, String name, int clientIndex) {
        if (this.listener != null) {
            this.listener.setMirroringClientFrame(width, height, xInset, yInset, rotation, name, clientIndex);
        }
    }
    public void clearCursor(int clientIndex) {
        if (this.listener != null) {
            this.listener.clearCursor(clientIndex);
        }
    }
    public void hasNewCursor(int width, int height, int stride, byte[] imagebuffer, int clientIndex) {
        if (this.listener != null) {
            this.listener.hasNewCursor(width, height, stride, imagebuffer, clientIndex);
        }
    }
    public void movedCursor(int x, int y, int clientIndex) {
        if (this.listener != null) {
            this.listener.movedCursor(x, y, clientIndex);
        }
    }
    public void hideOnscreenCode() {
        if (this.listener != null) {
            this.listener.hideOnscreenCode();
        }
    }
    public void showOnscreenCode(String code) {
        if (this.listener != null) {
            this.listener.showOnscreenCode(code);
        }
    }
    /**
     * Returns the listener's answer to native code; with no listener the native side always
     * receives 0.
     */
    public int needsOnscreenCode(String identifier, int codeLength) {
        int returnValue = 0;
        if (this.listener != null) {
            returnValue = this.listener.needsOnscreenCode(identifier, codeLength);
        }
        return returnValue;
    }
    /**
     * This and the next two queries return 0.0 when no listener is set, so native code cannot tell
     * a missing listener from a real zero duration, position or rate.
     */
    public double getVideoPlaybackDuration(int clientIndex) {
        double returnValue = 0.0;
        if (this.listener != null) {
            returnValue = this.listener.videoPlaybackGetDuration(clientIndex);
        }
        return returnValue;
    }
    public double getVideoPlaybackPosition(int clientIndex) {
        double returnValue = 0.0;
        if (this.listener != null) {
            returnValue = this.listener.videoPlaybackGetPosition(clientIndex);
        }
        return returnValue;
    }
    public double getVideoPlaybackRate(int clientIndex) {
        double returnValue = 0.0;
        if (this.listener != null) {
            returnValue = this.listener.videoPlaybackGetRate(clientIndex);
        }
        return returnValue;
    }
    public void videoPlaybackSetPosition(double position, int clientIndex) {
        if (this.listener != null) {
            this.listener.videoPlaybackSetPosition(position, clientIndex);
        }
    }
    public void videoPlaybackSetRate(double rate, int clientIndex) {
        if (this.listener != null) {
            this.listener.videoPlaybackSetRate(rate, clientIndex);
        }
    }
    public void videoPlaybackWantsToPlay(String urlString, double startPosition, int clientIndex) {
        if (this.listener != null) {
            this.listener.videoPlaybackWantsToPlay(urlString, startPosition, clientIndex);
        }
    }
    public void videoPlaybackWantsToStop(int clientIndex) {
        if (this.listener != null) {
            this.listener.videoPlaybackWantsToStop(clientIndex);
        }
    }
    /**
     * This and rejectedConnection identify the peer by a string identifier, not by a clientIndex.
     */
    public void acceptClient(String identifier) {
        if (this.listener != null) {
            this.listener.acceptClient(identifier);
        }
    }
    public void rejectedConnection(String identifier) {
        if (this.listener != null) {
            this.listener.rejectedConnection(identifier);
        }
    }
    /**
     * Lifecycle notifications are forwarded in whatever order native code sends them; nothing here
     * checks that willStart comes before didStart.
     */
    public void willStart() {
        if (this.listener != null) {
            this.listener.willStart();
        }
    }
    public void didStart() {
        if (this.listener != null) {
            this.listener.didStart();
        }
    }
    public void willStop() {
        if (this.listener != null) {
            this.listener.willStop();
        }
    }
    public void didStop() {
        if (this.listener != null) {
            this.listener.didStop();
        }
    }
    /**
     * Carries no details of the failure, and the wrapper takes no action of its own beyond
     * forwarding.
     */
    public void bonjourFailure() {
        if (this.listener != null) {
            this.listener.bonjourFailure();
        }
    }
}
