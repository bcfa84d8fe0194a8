package com.jalsatra.btt.api;

/**
 * Facilitates a generic connection with the controller for communicating.
 * <p></p>
 * The connection object's lifetime should be controlled by the caller,
 * at a minimum a call to connect() should be paired with disconnect().
 * <p></p>
 * The high level operation of the component is that the application feeds it commands and it sends them 
 * to the controller.
 * <p></p>
 * Also, if a reference to the connection is kept, give it a null callback first so it can be destroyed.
 */
public abstract class ControllerConnection {

    /**
     * May be null. Subclasses check it before every use.
     */
    private Callback mCallback;

    public ControllerConnection() {
        this(null);
    }

    public ControllerConnection(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * An interface for communicating with the app and getting callbacks
     */
    public interface Callback {
        void onDisconnect(boolean userInitiated);

        void onConnect();

        /**
         * Return null when the response completes the command. A non-null array replaces the
         * current command and is sent next.
         */
        byte[] onResponse(byte[] response);

        void onReadRssi(int rssi);
    }

    public Callback getCallback() {
        return mCallback;
    }

    /**
     * Pass null to release the reference before keeping this connection around.
     */
    public void setCallback(Callback cb)
    {
        mCallback = cb;
    }

    /**
     * Commands to interface with the sensor connection
     */
    public abstract void connect();

    public abstract void disconnect();

    public abstract void enqueueCommand(byte[] msg);

    public abstract void updateRssi();
}
