/*
 * Stand-in for the FastBle library (see com.clj.fastble.BleManager): one scanned device.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class BleDevice {
    private final BluetoothDevice device;
    private final String name;

    public BleDevice(ScanResult result) {
        device = result.getDevice();
        String advertised = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        name = advertised != null ? advertised : device.getName();
    }

    /** The advertised name, or the device's own where the advertisement has none. */
    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
