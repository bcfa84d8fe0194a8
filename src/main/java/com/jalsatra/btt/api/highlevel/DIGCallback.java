/*
 * Listener for device updates, disconnects with an error code, password prompts and failures, and
 * connection results.
 */
package com.jalsatra.btt.api.highlevel;

public interface DIGCallback
{
    void onUpdateDevice(DIGDevice device);
    void onDisconnect(int errCode);
    void onPasswordRequired();
    void onPasswordIncorrect();
    void onFailedToConnect();
    void onConnectToController(DIGController controller);
}
