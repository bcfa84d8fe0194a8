/*
 * Abstract callbacks for peripheral discovery, connection and disconnection, status codes,
 * readiness and error messages; subclasses must implement every one.
 */
package com.jalsatra.btt.api;

public abstract class DL_BLEDelegate
{
    public abstract void DL_BLE_peripheralsDiscovered(BOHE_Device[] peripherals);
    public abstract void DL_BLE_peripheralConnected();
    public abstract void DL_BLE_peripheralDisconnectedIntentional(boolean intentional);
    public abstract void DL_BLE_statusChanged(int code);
    public abstract void DL_BLE_Ready();
    public abstract void DL_BLE_Error(String error);
}
