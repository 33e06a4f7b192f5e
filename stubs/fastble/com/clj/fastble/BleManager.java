/*
 * Stand-in for the FastBle library, which no package registry serves: only what the upgrade's
 * device list calls, written from those calls. It runs a real LE scan through BluetoothLeScanner.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * One scan runs at a time: scan cancels the previous one and reports each new address once, and
 * cancelScan stops it and passes the devices found to onScanFinished. In this stub a scan runs
 * until cancelled, unlike FastBle, whose scans end on their own after a timeout of 10 seconds by
 * default.
 */
public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private final List<BleDevice> scanned = new ArrayList<>();
    private BleScanCallback bleScanCallback;
    private ScanCallback scanCallback;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * Scans until cancelScan. Each device is reported once, on its first advertisement.
     */
    public void scan(final BleScanCallback callback) {
        cancelScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        scanned.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                for (BleDevice device : scanned) {
                    if (device.getMac().equals(result.getDevice().getAddress())) {
                        return;
                    }
                }
                BleDevice device = new BleDevice(result);
                scanned.add(device);
                callback.onScanning(device);
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        bleScanCallback.onScanFinished(new ArrayList<>(scanned));
    }

    public void destroy() {
        cancelScan();
    }
}
