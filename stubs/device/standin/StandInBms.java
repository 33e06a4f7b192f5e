/*
 * Stand-in for the battery management system (BMS), the Bluetooth LE device that these machines
 * lack. It runs on Robolectric's Bluetooth shadows, for the tests and the start, not in the app.
 * It advertises; it accepts GATT connections with the UART service (write 6e400002, notify
 * 6e400003) and, unless left out, the rename service (ff90, characteristic ff91), whose written
 * name it keeps; it answers as a Modbus RTU slave at address 1 on the register table that it holds
 * (03 reads, 06 writes and echoes, a bad CRC gets no answer), notified in packets of at most 20
 * bytes; and it takes the firmware upgrade's handshake, data and completion frames, keeping the
 * image bytes that it received. Answers are computed from the request and the table. A link that
 * the client drops reaches it as dropped a moment later, as over the air. A test can leave out the
 * UART service, or have one upgrade block answered with a CRC error.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class StandInBms {
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID RENAME_SERVICE = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
    private static final UUID RENAME = UUID.fromString("0000ff91-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final boolean renameService;
    private final AtomicIntegerArray registers = new AtomicIntegerArray(0x10000);
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private volatile boolean upgradeCompleted;
    private volatile boolean uartService = true;
    private volatile int damaged = -1;
    private int blocks;
    private volatile String writtenName;
    /** The device's own thread: it takes the written bytes and sends the answers. */
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in BMS");
        thread.setDaemon(true);
        return thread;
    });
    /** GATT callbacks and scan results reach the app on its main thread. */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Switches Bluetooth on if it is off, as the device is useless otherwise, and starts
     * advertising under name, which should contain "BT" for the app to list it.
     */
    public StandInBms(String address, String name, boolean renameService) {
        this.renameService = renameService;
        adapter.enable();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, -60, 0));
        air.scheduleWithFixedDelay(() -> main.post(this::advertise), 0, 200, TimeUnit.MILLISECONDS);
    }

    public String address() {
        return device.getAddress();
    }

    /** Sets registers from register on, one value each. */
    public void set(int register, int... values) {
        for (int i = 0; i < values.length; i++) {
            registers.set((register + i) & 0xFFFF, values[i] & 0xFFFF);
        }
    }

    public int get(int register) {
        return registers.get(register & 0xFFFF);
    }

    /** The name last written to the rename characteristic, or null. */
    public String writtenName() {
        return writtenName;
    }

    /** The firmware bytes received so far, in order. */
    public byte[] image() {
        synchronized (image) {
            return image.toByteArray();
        }
    }

    public boolean upgradeCompleted() {
        return upgradeCompleted;
    }

    /** From the next connection on, offers no UART service, as a device that is no BMS. */
    public StandInBms withoutUart() {
        uartService = false;
        return this;
    }

    /** Answers upgrade data block number block, from 0, with a CRC error once, as if damaged. */
    public void damage(int block) {
        damaged = block;
    }

    /** Stops advertising and answering. */
    public void close() {
        air.shutdownNow();
    }

    /** Advertises to the scans that run through BluetoothAdapter.startLeScan. */
    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(((ShadowBluetoothAdapter) Shadow.extract(adapter)).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return; // a scan started or stopped meanwhile: the next advertisement reaches it
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** A client's connectGatt: the link is set up, and the connection comes a moment later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        Link link = new Link(gatt, shadowGatt.getGattCallback());
        if (uartService) {
            shadowGatt.addDiscoverableService(link.uart);
        }
        if (renameService) {
            BluetoothGattService rename = new BluetoothGattService(RENAME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rename.addCharacteristic(new BluetoothGattCharacteristic(RENAME,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowGatt.addDiscoverableService(rename);
        }
        shadowGatt.allowCharacteristicNotification(link.notify);
        shadowGatt.setGattCallback(link);
        air.schedule(() -> main.post(() -> shadowGatt.notifyConnection(address())), 50, TimeUnit.MILLISECONDS);
    }

    /** One client's connection: it sees the client's requests and carries the answers back. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback client;
        final BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        /** Written bytes not yet part of a whole frame. */
        byte[] pending = new byte[0];
        volatile boolean connected;

        Link(BluetoothGatt gatt, BluetoothGattCallback client) {
            this.gatt = gatt;
            this.client = client;
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            uart.addCharacteristic(notify);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                client.onConnectionStateChange(gatt, status, newState);
            } else {
                main.postDelayed(() -> client.onConnectionStateChange(gatt, status, newState), 50);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            client.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            client.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] written = characteristic.getValue().clone();
            client.onCharacteristicWrite(gatt, characteristic, status);
            if (WRITE.equals(characteristic.getUuid())) {
                air.execute(() -> receive(written));
            } else if (RENAME.equals(characteristic.getUuid())) {
                writtenName = new String(written);
            }
        }

        /** Joins the written chunks into frames and answers each whole frame with a good CRC. */
        void receive(byte[] written) {
            byte[] buffer = Arrays.copyOf(pending, pending.length + written.length);
            System.arraycopy(written, 0, buffer, pending.length, written.length);
            while (buffer.length >= 8) {
                int length = frameLength(buffer);
                if (buffer[0] != 1 || length < 0) {
                    buffer = new byte[0]; // not for this slave, or out of step: dropped
                    break;
                }
                if (buffer.length < length) {
                    break;
                }
                final byte[] frame = Arrays.copyOf(buffer, length);
                buffer = Arrays.copyOfRange(buffer, length, buffer.length);
                if (crc(frame, length - 2) == word(frame, length - 1, length - 2)) {
                    // An upgrade data block is programmed into flash before it is acknowledged.
                    air.schedule(() -> answer(frame), word(frame, 2, 3) == 0xFFFE ? 100 : 20, TimeUnit.MILLISECONDS);
                }
            }
            pending = buffer;
        }

        void answer(byte[] frame) {
            int register = word(frame, 2, 3);
            int argument = word(frame, 4, 5);
            switch (frame[1]) {
                case 0x03: {
                    byte[] out = new byte[5 + argument * 2];
                    out[0] = 1;
                    out[1] = 3;
                    out[2] = (byte) (argument * 2);
                    for (int i = 0; i < argument; i++) {
                        int value = get(register + i);
                        out[3 + i * 2] = (byte) (value >> 8);
                        out[4 + i * 2] = (byte) value;
                    }
                    withCrc(out);
                    for (int i = 0; i < out.length; i += 20) {
                        send(Arrays.copyOfRange(out, i, Math.min(i + 20, out.length)));
                    }
                    break;
                }
                case 0x06:
                    set(register, argument);
                    send(Arrays.copyOfRange(frame, 0, 1));
                    send(Arrays.copyOfRange(frame, 1, 8));
                    break;
                case 0x10:
                    if (register == 0xFFFE) {
                        if (blocks++ == damaged) {
                            damaged = -1;
                            send(withCrc(new byte[]{1, (byte) 0x90, 2, 0, 0}));
                            return;
                        }
                        synchronized (image) {
                            image.write(frame, 7, argument);
                        }
                    } else if (register == 0xFFFF) {
                        upgradeCompleted = true;
                    } else if (register != 0xFFFD) {
                        return;
                    }
                    send(withCrc(Arrays.copyOf(frame, 8)));
                    break;
                default:
            }
        }

        void send(byte[] packet) {
            main.post(() -> {
                if (connected) {
                    notify.setValue(packet);
                    client.onCharacteristicChanged(gatt, notify, packet);
                }
            });
        }
    }

    /**
     * The length of the frame that the buffer starts with: 8 for 03 and 06; for 10, the 9 bytes
     * around its data, whose length is in bytes 4 and 5 for an upgrade data frame (FFFE) and in
     * byte 6 otherwise; -1 for other functions.
     */
    private static int frameLength(byte[] buffer) {
        switch (buffer[1]) {
            case 0x03:
            case 0x06:
                return 8;
            case 0x10:
                return 9 + (word(buffer, 2, 3) == 0xFFFE ? word(buffer, 4, 5) : buffer[6] & 0xFF);
            default:
                return -1;
        }
    }

    private static int word(byte[] bytes, int high, int low) {
        return (bytes[high] & 0xFF) << 8 | (bytes[low] & 0xFF);
    }

    /** CRC-16/MODBUS of the first length bytes. */
    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** Fills the last two bytes with the CRC of the others, low byte first. */
    private static byte[] withCrc(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }
}
