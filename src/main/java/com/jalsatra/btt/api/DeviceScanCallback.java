package com.jalsatra.btt.api;

// Callback for BLE device scan
public interface DeviceScanCallback {
    void onDeviceFound(BOHE_Device device);
}
