/*
 * Runs the app's Bluetooth LE link to devices whose names contain "BT": it scans, connects, turns
 * on notifications, sends command frames and reassembles the device's replies. Commands arrive two
 * ways: as Messenger messages handled by IncomingHandler, and as in-app broadcasts with a TYPE
 * extra handled by BLEMsgReceiver. Results go out as MSG_* messages to registered Messengers and
 * as "com.handerstarBMS.DATA" broadcasts. The expected order is STARTSCAN, then CONNECT with an
 * address that scan found; the GATT callback then discovers services, finds the write and notify
 * characteristics and enables notifications, and only after that do WRITE, WRITECRC and queries
 * reach the device. One BluetoothGatt is held in mGatt at a time, and a disconnect clears it along
 * with the characteristics and any half-received reply.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.ReadRssiResponse;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.Utility.VibratorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 1.发消息给主Activity，显示找到的所有设备
 * 2.连接选中设备，连接上之后发消息给主Activity，切换UI
 * 3.各种收发接口
 */

public class BleService extends Service implements BluetoothAdapter.LeScanCallback {
    public  final static String TAG = "zsy";
    public static final String ACTION_RECEIVER = "com.femtoapp.lock.RECEIVER";
    /**
     * Scan length in milliseconds: startScan posts the stop this long after the LE scan actually
     * starts, which is itself 500 ms after the request.
     */
    private final static long SCAN_PERIOD = 2000;
    private final static byte[] TRYVALUE = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xAA};
    private final static byte[] REMOVEVALUE = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x85};
    private final static byte[] NEWVALUE = new byte[]{(byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0xCB};
    private static final Queue<Object> sWriteQueue = new ConcurrentLinkedQueue<>();
    private static boolean sIsWriting = false;
    private Vibrator vibrator;
    private List<BluetoothGatt> gattList = new ArrayList<BluetoothGatt>();
    /**
     * Cleared by connect before each new link; the disconnect handler only logs it.
     */
    private boolean isVerified;
    /** Set by STARTSCAN while a link is up: the scan starts once its disconnect arrives. */
    private boolean scanAfterDisconnect;
    private Timer sendAAtimer;
    private Timer sendCBtimer;
    private boolean isReceivedDataAfterSendAA;
    private boolean isReceivedDataAfterSendCB;


    private String mRadomCodeString;
    private ReadRssiResponse rssiResponse;

    //Bluetooth command
    public static final int MSG_REGISTER = 1;
    public static final int MSG_UNREGISTER = 2;
    public static final int MSG_START_SCAN = 3;
    /**
     * Sent by setState with arg1 holding the new State's ordinal.
     */
    public static final int MSG_STATE_CHANGED = 4;
    public static final int MSG_DEVICE_FOUND  = 5;
    /**
     * Expects a Bundle with a serializable BleDevice under "KEY_CHOOSE_DEVICE"; its address must
     * be one the current scan found.
     */
    public static final int MSG_DEVICE_CONNECT  = 6;
    public static final int MSG_DEVICE_DISCONNECT  = 7;
    public static final int MSG_TEST  = 8;
    public static final int MSG_REFRESH_LIST  = 9;
    public static final int MSG_beg_BATTERY  = 10;
    /**
     * Carries the battery value as an int under KEY_RETURN_BATTERY, built by returnBattery.
     */
    public static final int MSG_RETURN_BATTERY  = 11;
    public static final int MSG_SHOW_UI = 12;
    public static final int MSG_DEL_FINGER = 36; //删除指纹
    public static final int MSG_CALL = 37; //触发摇晃报警功能
    public static final int MSG_RECORD = 38; //记录
    public static final int MSG_UNBIND_UI = 39; //开启关闭
    public static final int MSG_UNLOCK_SUCCESS = 40; //解锁成功UI
    public static final int MSG_SETTING_SUCCESS = 41;
    public static final int MSG_FINGER_SUCCESS = 42; //识别到指纹
    public static final int MSG_FINGER_DEL_SUCCESS = 43; // 删除指纹删除成功
    public static final int MSG_LOCK_SUCCESS = 44; // 加锁成功
    public static final int MSG_LOCK = 45; // 加锁
    public static final int MSG_FINGER_SUCCESS_AFTER = 46;
    public static final int MSG_WRITEDATA = 31;//写数据
    /**
     * Reads an int "count" from the data Bundle; 0 to 9 each pick one command code for
     * queryDevice, and any other value sends nothing.
     */
    public static final int MSG_QUERY = 32;//查询设备
    public static final int MSG_READ = 33;
    public static final int MSG_UNLOCK = 34;//解锁
    public static final int MSG_LOGIN_FINGER = 35;//登陆进指纹界面
    public static final int MSG_CHOOSE_RING = 71;
    /**
     * Sent by disableUI on every link drop and also by doAlarm.
     */
    public static final int MSG_DEVICE_DISCONNECTED = 72;
    public static final int MSG_CLICK_SUCCESS = 73;
    public static final int MSG_DEVICE_SETPASS_SUCCESS = 74;
    /**
     * Sent by enableUI.
     */
    public static final int MSG_DEVICE_VERIFIED_SUCCESS = 75;

    public static final int MSG_LOCK_STARTCONNECT = 78;
    public static final int MSG_LOCK_BINDFAIL = 82;
    public static final int MSG_LOCK_DISCONNECTED = 83;
    public static final int MSG_LOCK_CONNECTFAIL = 84;
    public static final int MSG_LOCK_QUERYDEVICE = 77;
    public static final int MSG_LOCK_CONNECTSUCCESS = 80;//访问锁成功
    public static final int MSG_LOCK_QUERYFAIL = 81;
    public static final int MSG_LOCK_STARTBIND = 79;
    public static final int MSG_LOCK_BINDBYOTHER = 214;

    public static final int MSG_LOCK_ERROR = 76;
    public static final int MSG_SET_AUT_MT_SUCCESS = 85;

    //CMD
    public static final String KEY_LIST_ALLDEVICES = "KEY_LIST_ALLDEVICES";
    public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static final String KEY_DEVICE_ADDRESS = "KEY_DEVICE_ADDRESS";
    public static final String KEY_ALARM_MODE = "KEY_ALARM_MODE";
    public static final String KEY_MAC_ADDRESSES = "KEY_MAC_ADDRESSES";
    public static final String KEY_DISTANCE_LOCK = "KEY_DISTANCE_LOCK";
    public static final String KEY_RETURN_BATTERY = "KEY_RETURN_BATTERY";
    public static final String KEY_DEVICE_CODE = "KEY_DEVICE_CODE";
    public static final String KEY_CHOOSE_RING = "KEY_CHOOSE_RING";
    public static final String KEY_RING_NUM = "KEY_RING_NUM";
    public static final String KEY_LOCK_MODE_ISSUCCESS = "KEY_LOCK_MODE_ISSUCCESS";
    public static final String KEY_IS_SHAKE = "KEY_IS_SHAKE";

    private boolean isNoUnind = true;

    /**
     * The single open GATT client; set by connect's delayed task, closed and nulled when the
     * disconnected state arrives.
     */
    private BluetoothGatt mGatt = null;
    private MediaPlayer mPlayer;
    private String chooseMedia;

    /**
     * Reply Messengers of bound clients, added by MSG_REGISTER and removed by MSG_UNREGISTER or
     * when a send to them fails.
     */
    private final List<Messenger> mClients = new LinkedList<Messenger>();
    /**
     * Scanned devices keyed by address, cleared at each startScan; connect can only reach
     * addresses held here.
     */
    private final Map<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
    /**
     * Advertised RSSI as text, keyed by address, recorded when a device is first seen.
     */
    private final Map<String, String> mRSSIs = new HashMap<>();
    private final Map<String,String> mPasswordHistorys = new HashMap<>();
    private ArrayList<BleDevice> mAlreadySaveDevices = new ArrayList<>();
    private ArrayList<BleDevice> mNewDevices = new ArrayList<>();
    /**
     * The device list last broadcast to the UI; GET_DEVICE_LIST replies with it.
     */
    private ArrayList<BleDevice>  mAll = new ArrayList<>();
    /**
     * Set on every connect request, to null when the address was not scanned, and cleared on
     * disconnect.
     */
    private BluetoothDevice mCurrentConnectBluetoothDevice;//记录当前连接的设备


    private int klRssi;
    private int Rssi;

    // 服务相关的UUID
    private static final UUID UUID_WRITE_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_NOTIFY_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    // Write Characteristic: 蓝牙向设备写入数据的socket
    private static final UUID UUID_WRITE_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private BluetoothGattService mWriteService;

    // Notify Characteristic: 设备向蓝牙发送数据的socket
    private static final UUID UUID_NOTIFY_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), the only descriptor
     * enableNotify writes.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattService mReadService;

    //重命名服务相关
    private BluetoothGattService mRenameService;
    /**
     * Optional service; when the device offers it, its rename characteristic serves the NAME
     * command.
     */
    private static final UUID UUID_NAME_SERVICE = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_RENAME_CHAR = UUID.fromString("0000ff91-0000-1000-8000-00805f9b34fb");


    private BluetoothGattCharacteristic mSystemRenameCharacteristic;
    private BluetoothGattCharacteristic mSystemCharacteristic;

    // 选中设备
    private static BleDevice mChooseDevice;

    private static int mPosition;

    /**
     * The repeating RSSI timer; startReadRSSI cancels any previous one before replacing it.
     */
    private Timer timer;      //定时器，定时读取连接设备rssi
    private boolean isAutoLockPerformed = false;
    private boolean isAutoUnlockPerformed = false;
    /**
     * Expected byte count of the reply frame being reassembled, or -1 while no frame is in
     * progress.
     */
    private int dataLength = -1; //返回数据总长度
    /**
     * Bytes received so far for the current frame, compared against dataLength.
     */
    private int tempDataLength = 0; //返回数据长度
    /**
     * Hex text of those bytes, appended packet by packet and broadcast when the frame is complete.
     */
    private String wholeData = "";

    private BluetoothAdapter mBluetooth = null;
    /**
     * Changed only through setState, which tells clients about each change.
     */
    private State mState = State.UNKNOWN;

    /**
     * Scan filter: onLeScan keeps only devices whose advertised name contains this text. Both
     * constants hold the same text.
     */
    private static final String DEVICE_NAME = "BT"; //需要连接的设备名
    private static final String DEVICE_NAME_VB = "BT"; //需要连接的设备名

    /**
     * Clients receive a State as its ordinal in MSG_STATE_CHANGED, so reordering these constants
     * changes what clients read.
     */
    public enum State {
        UNKNOWN,
        IDLE,
        SCANNING,
        BLUETOOTH_OFF,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }


    /**
     * Handles Messenger requests on the looper of the thread that created the service. It holds
     * the service weakly, and any message that arrives after the service is gone is dropped.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<BleService> mService;

        public IncomingHandler(BleService service) {
            mService = new WeakReference<BleService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BleService service = mService.get();
            if (service != null) {
                switch (msg.what) {

                    case MSG_REGISTER:
                        // The client must set replyTo; later state changes and replies go to that
                        // Messenger.
                        service.mClients.add(msg.replyTo);
                        Log.e(TAG, "Registered");
                        break;

                    case MSG_UNREGISTER:
                        service.mClients.remove(msg.replyTo);
                        Log.e(TAG, "Unegistered");
                        break;

                    case MSG_START_SCAN:
                        service.startScan();
                        Log.e(TAG, "Start Scan!");
                        break;

                    case MSG_DEVICE_CONNECT:
                        Bundle data = msg.getData();
                        if(data != null){
                            // The chosen device is kept in the static field, and connect then
                            // looks its address up in mDevices.
                            mChooseDevice = (BleDevice) data.getSerializable("KEY_CHOOSE_DEVICE");
                            service.connect(mChooseDevice.getDeviceAddress());
                            Log.e(TAG, "接收来自Activity的消息 开始连接");
                        }
                        break;

                    case MSG_DEVICE_DISCONNECT:
                        service.disConnect();
                        break;

                    case MSG_QUERY:
                        // A Bundle without "count" yields 0 and so the 0x0b query. For example,
                        // count 3 sends code 0x21.
                        int count = msg.getData().getInt("count");
                        if (count == 0) {
                            service.queryDevice(0, 0x0b, 0);
                        }
                        if (count == 1) {
                            service.queryDevice(0, 0x09, 0);
                        }
                        if (count == 2) {
                            service.queryDevice(0, 0x15, 0);
                        }
                        if (count == 3) {
                            service.queryDevice(0, 0x21, 0);
                        }
                        if (count == 4) {
                            service.queryDevice(0, 0x0c, 0);
                        }
                        if (count == 5) {
                            service.queryDevice(0, 0x05, 0);
                        }

                        if (count == 6) {
                            service.queryDevice(0, 0x06, 0);
                        }

                        if (count == 7) {
                            service.queryDevice(0, 7, 0);

                        }

                        if (count == 8) {
                            service.queryDevice(0, 8, 0);
                        }

                        if (count == 9) {

                            service.queryDevice(0, 0x0a, 0);
                        }

                        break;

                    case MSG_WRITEDATA:
                        msg.getData();
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Built as a field initializer, so the handler binds to the thread that creates the service.
     */
    private final IncomingHandler mHandler = new IncomingHandler(this);
    /**
     * The Messenger wraps mHandler, and its binder is what onBind hands to clients.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("bluetooth", "service binded");
        // Clients talk to the service only through this Messenger; they then send MSG_REGISTER
        // with replyTo to receive replies.
        return mMessenger.getBinder();
    }

    /**
     * Only asks the stack to disconnect; cleanup happens in onConnectionStateChange when the
     * disconnected state arrives. Does nothing without an open link.
     */
    private void disConnect() {
        if (mGatt != null) {
            Log.e(TAG, "主动断开连接");
            mGatt.disconnect();
        }
    }

    /**
     * Resets the found-device lists and starts a two-second LE scan after a 500 ms delay. It
     * returns early while CONNECTED or CONNECTING, and when the adapter is missing or off it sets
     * BLUETOOTH_OFF and starts no scan.
     */
    private void startScan() {
        Log.e(TAG, "当前设备状态：" + mState);
        if (mState == State.CONNECTED || mState == State.CONNECTING) {
            //发现服务、已连接
            return;
        }
        //清空之前扫描到的设备
        mNewDevices.clear();
        if (mDevices != null) mDevices.clear();
        setState(State.SCANNING);

        // The adapter is fetched on the first scan and reused afterwards; connect calls it, so a
        // scan must have run before any connect.
        if (mBluetooth == null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetooth = bluetoothManager.getAdapter();
        }
        if (mBluetooth == null || !mBluetooth.isEnabled()) {
            setState(State.BLUETOOTH_OFF);
            return;
        }

        //开始扫描蓝牙方法
        mBluetooth.stopLeScan(this);
        // Any earlier scan is stopped above, and the restart waits 500 ms on a one-shot Timer
        // thread that cancels itself after its run.
        Timer timer2 = new Timer(); // 延迟开始扫描
        timer2.schedule(new TimerTask() {
            @Override
            public void run() {
                mBluetooth.startLeScan(BleService.this); // 开启蓝牙扫描
                Log.e(TAG, "开始扫描???");
                // The stop is posted to mHandler, so it runs on the handler's thread SCAN_PERIOD
                // after this scan started.
                mHandler.postDelayed(() -> mBluetooth.stopLeScan(BleService.this), SCAN_PERIOD);
                timer2.cancel();
            }
        }, 500);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        if (device != null && !mDevices.containsValue(device) && device.getName() != null
                && device.getName().contains(DEVICE_NAME) || device != null && !mDevices.containsValue(device) && device.getName() != null && device.getName().contains(DEVICE_NAME_VB)) {
            mDevices.put(device.getAddress(), device);
            mRSSIs.put(device.getAddress(), String.valueOf(rssi));
            filterConnect(mDevices);
            Log.e(TAG, "Added " + device.getName() + ": " + device.getAddress() + "   " + rssi);
        }
    }

    /**
     * Rebuilds mNewDevices and mAll from every scanned device, all marked unbound, and broadcasts
     * the list as DEVICE_LIST. Devices with an empty address or name come back null from setDevice
     * and are left out. setPackage keeps the broadcast inside this app.
     */
    private void filterConnect(Map<String, BluetoothDevice> map) {

        if (mNewDevices != null) mNewDevices.clear();
        if (mAlreadySaveDevices != null) mAlreadySaveDevices.clear();

        // 设置所有的设备
        for (String key : map.keySet()) {
            BluetoothDevice device = map.get(key);
            BleDevice bleDevice = setDevice(device.getAddress(), device.getName(), false, mRSSIs.get(key));
            if (bleDevice != null) {
                mNewDevices.add(bleDevice);
                Log.e("zsy11", "发现设备:" + bleDevice.getDeviceName());
            }
        }

        if (mAll != null) {
            mAll.clear();
        }
        mAll.addAll(mNewDevices);
        Intent intent = new Intent("com.handerstarBMS.DATA");
        intent.putExtra("TYPE", "DEVICE_LIST");
        Bundle bundle = new Bundle();
        bundle.putSerializable("DEVICE_LIST", mAll);
        intent.putExtras(bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    /**
     * Connects only to an address found by the current scan; an unknown address leaves the link
     * alone. Otherwise it requests a disconnect, stops scanning, and one second later closes any
     * remaining BluetoothGatt and opens a new LE connection whose events go to mGattCallback.
     */
    public void connect(final String address) {
        Log.e(TAG, "选中并传递过来的蓝牙=" + address);
        final BluetoothDevice device = mDevices.get(address);
        mCurrentConnectBluetoothDevice = device;
        if (device != null) {
            isVerified = false;
            disConnect();
            mBluetooth.stopLeScan(BleService.this);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 连接设备
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                    // autoConnect false makes one direct attempt, and TRANSPORT_LE forces an LE
                    // link on dual-mode devices.
                    mGatt = device.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    mBluetooth.stopLeScan(BleService.this);
                    Log.e(TAG, "开始连接" + device.getAddress());
                    timer.cancel();
                }
            }, 1000);

            Timer timer1 = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (mState == State.DISCONNECTED) {
                        Log.e(TAG, "连接设备超时，断开连接");
                    }
                }
            };
        }
    }

    /**
     * Replaces any running RSSI timer with one that calls the no-argument readRssi at once and
     * then every second on the timer thread.
     */
    private void startReadRSSI() {
        //如果定时器不为空，先把当前定时器取消
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                readRssi();
            }
        }, 0, 1000);
    }

    /**
     * Tells clients the device is disconnected, then reads the alarm-mode preference (true when
     * unset); the value is only logged.
     */
    private void doAlarm() {
        Message message = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (message != null) {
            sendMessage(message);
        }
        boolean isNeedAARM = PrefUtils.getBoolean(KEY_ALARM_MODE, true, BleService.this);
        Log.e("zsy", "isaram : " + isNeedAARM);
    }

    private void enableUI() {
        Message message = Message.obtain(null, MSG_DEVICE_VERIFIED_SUCCESS);
        if (message != null) {
            sendMessage(message);
        }
    }

    private void disableUI() {
        Message message = Message.obtain(null, MSG_DEVICE_DISCONNECTED);
        if (message != null) {
            sendMessage(message);
        }
    }

    /**
     * Reports byte 4 of a reply as the battery value, which is 79 for the sample reply below. The
     * byte is signed, so raw values above 0x7F arrive negative.
     */
    private void returnBattery(byte[] data) {
        //{-6, 6, 0, 8, 79, 0, 62, 0, -57}
        if (data != null) {
            int val = data[4];
            Log.e(TAG, "电量值是---" + val);
            Message message = Message.obtain(null, MSG_RETURN_BATTERY);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_RETURN_BATTERY, val);
            message.setData(bundle);
            sendMessage(message);
        } else {
            Log.e(TAG, "电量值为空--returnBattery");
        }
    }

    // 写特征值
    private void writeByFilter(BluetoothGatt gatt) {
        // Runs after service discovery: looks up the characteristics and enables notifications.
        discoverChartacteristic(gatt, TRYVALUE);
    }

    private void bindDevice(BluetoothGatt gatt) {
        // Only logs each scanned address with its name.
        for (String key : mDevices.keySet()) {
            Log.e(TAG, key + "----" + mDevices.get(key).getName());
        }
    }

    private void sendDeviceSetPassSuccessMessage() {
        Message message = Message.obtain(null, MSG_DEVICE_SETPASS_SUCCESS);
        if (message != null) {
            sendMessage(message);
        }
    }

    //询问数据
    private void writeData(String string) {
        // Sends the hex text as one unmodified write, with no CRC and no splitting. Nothing is
        // sent until discovery has found the write characteristic and a link is open.
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(Utils.hexToBytes(string));
            if (mGatt != null) {
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    //发送命令
    private void writeDataCrc(String string) {
        // 计算CRC（CRC-16/MODBUS），写入最后两个字节，低位在前
        byte[] data = Utils.hexToBytes(string);
        // result is the same array as data, so the CRC is written into the decoded bytes in place.
        // The input hex must already end with two placeholder bytes, which get overwritten.
        byte[] result = data;

        // CRC-16/MODBUS: start value 0xFFFF and reflected polynomial 0xA001, taken over every byte
        // except the last two.
        int crc = 0xFFFF;

        for (int i = 0; i < data.length - 2; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 1) {
                    crc = crc >> 1 ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        // For crc 0x1234, crcHigh is 0x12 and the low byte is 0x1234 - 0x1200 = 0x34, so the frame
        // ends 34 12.
        int crcHigh = crc / 256;
        result[result.length - 2] = (byte) (crc - crcHigh * 256);
        result[result.length - 1] = (byte) crcHigh;


        //写入数据
        if (mWriteCharacteristic != null) {

            //大于20字节时分包发送
            if (result.length <= 20) {
                // 20 bytes is the write payload of the default 23-byte ATT MTU, so frames up to
                // that size go out in one write.
                mWriteCharacteristic.setValue(result);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                }
            } else {

                Log.e("writeDateWithCRC", "length:" + result.length);
                // Longer frames go out as the first 20 bytes, then up to the next 20, then
                // everything from byte 40 onward. For example, 45 bytes are sent as 20 + 20 + 5,
                // and 30 bytes as 20 + 10.
                final byte[] tempDatafirst20Bytes = new byte[20];
                final byte[] tempDataSecond20Bytes = new byte[result.length <= 40 ? result.length - 20 : 20];
                final byte[] tempDataThird20Bytes = new byte[result.length <= 40 ? 0 : result.length - 40];
                for (int m = 0; m < result.length; m++) {
                    if (m < 20) {
                        tempDatafirst20Bytes[m] = result[m];
                    } else if (m < 40) {
                        tempDataSecond20Bytes[m - 20] = result[m];
                    } else {
                        tempDataThird20Bytes[m - 40] = result[m];
                    }
                }

                // The later chunks are posted on the main looper, each 100 ms after the previous
                // one, because the stack accepts only one pending GATT write at a time.
                mWriteCharacteristic.setValue(tempDatafirst20Bytes);

                if (mGatt != null) {
                    mGatt.writeCharacteristic(mWriteCharacteristic);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { //100ms 后，写入第二个20byte的Data
                        @Override
                        public void run() {

                            mWriteCharacteristic.setValue(tempDataSecond20Bytes);
                            mGatt.writeCharacteristic(mWriteCharacteristic);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { //100ms 后，写入第三个20byte的Data
                                @Override
                                public void run() {
                                    // Frames of 40 bytes or less have an empty third chunk, so
                                    // nothing more is written.
                                    if (tempDataThird20Bytes.length == 0) return;
                                    mWriteCharacteristic.setValue(tempDataThird20Bytes);
                                    mGatt.writeCharacteristic(mWriteCharacteristic);
                                }
                            }, 100);
                        }
                    }, 100);
                }
            }
        }


    }

    //查询指令
    private void queryDevice(int j, int i, int data) {
        // Builds a 7-byte query frame: AA 55, the command code in byte 2, a checksum in byte 4,
        // then 0A 0D. Every caller passes data 0, so the loop is skipped and the checksum equals
        // the code; count 0 gives code 0x0B and the frame AA 55 0B 00 0B 0A 0D.
        byte[] bytes = new byte[]{(byte) 0xAA, 0x55, 0x00, 0x00, 0x02, 0x0a, 0x0d};
        bytes[2] = (byte) i;
        int x = i + data;
        for (int k = 4; k < data + 4; k++) {
            x += bytes[k];
        }
        bytes[4] = (byte) (x & 0xFF);

        // Sent as a single write, without the CRC framing of writeDataCrc.
        if (mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(bytes);
            if (mGatt != null) {
                mGatt.writeCharacteristic(mWriteCharacteristic);
            }
        }
    }

    private void saveCode(BluetoothGatt gatt) {
    }


    /**
     * setCharacteristicNotification only enables local delivery. The peripheral starts sending
     * once the client configuration descriptor is written, so the value is written to that
     * descriptor alone: Android refuses a second descriptor write while one is pending.
     */
    private void enableNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        Log.e(TAG, "enable " + characteristic.getUuid());
        final boolean success = gatt.setCharacteristicNotification(characteristic, enable);
        Log.e(TAG, "" + success);
        // If local enabling fails, the descriptor is not written and the peripheral is never asked
        // to notify.
        if (success) {
            List<BluetoothGattDescriptor> clientConfig = characteristic.getDescriptors();
            if (clientConfig != null && clientConfig.size() > 0) {
                for (BluetoothGattDescriptor conf : clientConfig) {
                    if (!UUID_CLIENT_CONFIG.equals(conf.getUuid())) continue;
                    if (conf.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(conf)) {
                        Log.e("enableNotify", "enable notify success..........");
                    }
                }
            }
        } else {
            Log.e("enableNotify", "enable notify fail..........");
        }
    }

    // 监听指定特征值的通知
    private void discoverChartacteristic(BluetoothGatt gatt, byte[] value) {
        Log.e(TAG, "查找服务");
        // Characteristics are looked up on mGatt. A missing service leaves its field null, and the
        // write methods then skip sending because of their null checks.
        mWriteService = mGatt.getService(UUID_WRITE_SERVICE);
        mReadService = mGatt.getService(UUID_NOTIFY_SERVICE);
        mSystemCharacteristic = mReadService == null ? null : mReadService.getCharacteristic(UUID_NOTIFY_CHAR);
        mWriteCharacteristic = mWriteService == null ? null : mWriteService.getCharacteristic(UUID_WRITE_CHAR);

        List<BluetoothGattService> gattServices = gatt.getServices();
        // The rename characteristic is set only when the device offers the name service; otherwise
        // NAME requests get a STATUS_RENAME broadcast.
        for (BluetoothGattService bluetoothGattService : gattServices) {
            if (bluetoothGattService.getUuid().toString().equals(UUID_NAME_SERVICE.toString())) {
                mRenameService = mGatt.getService(UUID_NAME_SERVICE);
                mSystemRenameCharacteristic = mRenameService.getCharacteristic(UUID_RENAME_CHAR);
            }
        }

        // Notifications are enabled only when both the write and the notify characteristic exist.
        if (mWriteCharacteristic != null && mSystemCharacteristic != null) {
            Log.e(TAG, "found notify characteristic： " + mWriteCharacteristic);
            enableNotify(mGatt, mSystemCharacteristic, true);
        }
    }

    /**
     * Receives the stack's GATT events and drives the link: connection changes start discovery or
     * clean up, discovery sets up the characteristics, and notifications feed the frame
     * reassembly.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // 连接状态改变时的回调
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {


            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG, "Connection State Changed: " + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
            Log.e(TAG, "Connection State Changed: " + newState + ",0");

            //newState 0 = 蓝牙未连接
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 清空记录数据
                mWriteService = null;
                // On a drop every cached characteristic is cleared, so writes are skipped until a
                // new link discovers them again.
                mSystemCharacteristic = null;
                mWriteCharacteristic = null;
                mRenameService = null;
                mSystemRenameCharacteristic = null;
                // A frame left partial by the drop is dropped with it.
                tempDataLength = 0;
                dataLength = -1;
                wholeData = "";
                // The Gatt is closed, not only disconnected, so the stack releases the client;
                // connect opens a fresh one next time.
                if (mGatt != null) {
                    mGatt.close();
                }
                mGatt = null;
                // Clients get MSG_STATE_CHANGED through setState, then MSG_DEVICE_DISCONNECTED
                // through disableUI, and broadcast receivers get CONNECT_STATUS_CHANGED with
                // STATUS set to DISCONNECT.
                setState(State.DISCONNECTED);
                mChooseDevice = null;
                mCurrentConnectBluetoothDevice = null;

                disableUI();


                Intent intent1 = new Intent("com.handerstarBMS.DATA");

                intent1.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                intent1.putExtra("STATUS", "DISCONNECT");
                intent1.setPackage(getPackageName());
                sendBroadcast(intent1);


                Log.e(TAG, "断开处理，isverify= " + isVerified);

                if (isVerified) {
                    Log.e(TAG, "disconnect ararm!!!!: ");
                }
                if (scanAfterDisconnect) {
                    // Reset before scanning, so a later unrelated disconnect does not start
                    // another scan.
                    scanAfterDisconnect = false;
                    startScan();
                }
                return;
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                //连接成功

                Intent intent1 = new Intent("com.handerstarBMS.DATA");

                intent1.putExtra("TYPE", "CONNECT_STATUS_CHANGED");
                intent1.putExtra("STATUS", "CONNECTED");
                // NAME is the name the stack reports for the device, which can be null.
                intent1.putExtra("NAME", gatt.getDevice().getName());
                intent1.setPackage(getPackageName());
                sendBroadcast(intent1);

                // The state becomes CONNECTED before discovery, so startScan treats the link as up
                // from here on.
                setState(State.CONNECTED);

                // Discovery is asynchronous; its result arrives in onServicesDiscovered.
                gatt.discoverServices(); // 发现服务
            } else {
                // Any other state, such as connecting or disconnecting, is reported as IDLE.
                setState(State.IDLE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // After a failed discovery nothing is set up, so the link stays open with no usable
            // characteristics.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.e(TAG, "ServicesDiscovered: " + status);
                writeByFilter(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "读到蓝牙硬件版本返回: " + characteristic.getStringValue(0));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Reassembles a reply that may span several notifications. A frame starts only with a
            // packet whose first byte is 0x01 while no frame is in progress; a packet that starts
            // no frame and arrives outside one is dropped.
            if (characteristic.getUuid().equals(UUID_NOTIFY_CHAR)) {
                byte[] responseValue = characteristic.getValue();
                String dataString = Utils.bytesToHexFun(responseValue);

                // A 01 03 header gives the length from byte 2 plus 5 framing bytes, so 01 03 0A
                // ... expects 15 bytes and a 12-byte packet followed by a 3-byte packet completes
                // it. A lone 01 packet expects 8 bytes in total. A 0x01 packet that fits neither
                // case leaves dataLength at -1 and is ignored.
                if (responseValue[0] == 0x01 && dataLength == -1) {
                    if (responseValue.length == 1) { //如果只需要返回一个包的数据
                        dataLength = 8;
                        wholeData = "";
                    } else if (responseValue[1] == 0x03 && responseValue.length > 2) { //如果是根据设备返回的协议帧格式来处理
                        // The mask keeps a length byte such as 0xC8 at 200 instead of -56.
                        dataLength = responseValue[2] & 0xFF; //获取帧中的Data长度
                        dataLength += 5;//加上其他帧格式长度
                    }
                }

                if (dataLength > 0) {
                    wholeData += dataString;
                    tempDataLength += responseValue.length;
                    // The last packet is appended whole, so any bytes past the expected length
                    // stay in the broadcast text.
                    if (tempDataLength >= dataLength) { //如果累加数据大于记录长度，则发广播到前台
                        Intent intent1 = new Intent("com.handerstarBMS.DATA");
                        intent1.putExtra("TYPE", "DID_UPDATE_DATA");
                        intent1.putExtra("DATA", wholeData);
                        intent1.setPackage(getPackageName());
                        sendBroadcast(intent1);
                        // Resetting here lets the next 0x01 packet start a new frame.
                        tempDataLength = 0;
                        dataLength = -1;
                        wholeData = "";
                    }


                }
            }
        }
    };

    //播放铃声
    public MediaPlayer playRing(int resid, boolean loop, boolean vibrate) {
        System.out.println("s= playing");
        // Any exception is caught and printed, and the method returns whatever mPlayer holds at
        // that point.
        try {

            // A ring already playing is stopped and its vibration cancelled first, so mPlayer
            // holds only the newest player.
            if (isPlaying()) {
                mPlayer.stop();
                mPlayer = null;
                VibratorUtil.cancelVibrate();
            }

            //震动
            if (vibrate) {
                VibratorUtil.Vibrate(this, new long[]{500, 2000, 500, 2000}, false);
            }


            mPlayer = MediaPlayer.create(this, getRaw(resid));


            mPlayer.setLooping(loop);

            mPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mPlayer;

    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    private int getRaw(int index) {
        return -1;
    }


    /**
     * Only a real change is reported, so repeated calls with the same state send nothing.
     */
    private void setState(State state) {
        if (mState != state) {
            mState = state;
            final Message message = getStateMessage();
            if (message != null) {
                sendMessage(message);
            }
        }
    }

    private Message getStateMessage() {
        final Message message = Message.obtain(null, MSG_STATE_CHANGED);
        if (message != null) {
            message.arg1 = mState.ordinal();
        }
        return message;
    }

    /**
     * Builds a BleDevice from the address and name with the given bind flag, or returns null when
     * either is empty.
     */
    private BleDevice setDevice(String string, String name, boolean id, String rssi) {
        BleDevice bleDevice = new BleDevice();
        if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(name)) {
            bleDevice.setDeviceName(name);//蓝牙名字
            bleDevice.setDeviceAddress(string);
            bleDevice.setBind(id);
        } else {
            return null;
        }
        return bleDevice;
    }

    /**
     * Same as the shorter overload, and also stores the password as the device code.
     */
    private BleDevice setDevice(String string, String name, String password, boolean id, String rssi) {
        BleDevice bleDevice = new BleDevice();
        if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(name)) {
            bleDevice.setDeviceName(name);//蓝牙名字
            bleDevice.setDeviceAddress(string);
            bleDevice.setCode(password);
            bleDevice.setBind(id);
        } else {
            return null;
        }
        return bleDevice;
    }


    private void sendMessage(Message message) {
        // Walks the clients from the end, so removing a dead one does not shift the indexes still
        // to be visited.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            final Messenger messenger = mClients.get(i);
            if (!sendMessage(messenger, message)) {
                // The client is dead, remove it from the list.
                mClients.remove(messenger);
            }
        }
    }

    /**
     * Returns false only on RemoteException, that is when the client's process is gone, which
     * makes the caller drop it.
     */
    private boolean sendMessage(Messenger messenger, Message message) {
        boolean success;
        try {
            messenger.send(message);
            success = true;
        } catch (RemoteException ex) {
            // The client is dead.
            Log.w(TAG, "Lost connection to client", ex);
            success = false;
        }
        return success;
    }

    private int getMedia() {
        // Reads "media" from the private "configureText" preferences, 0 when unset.
        SharedPreferences sharedPreferences = getSharedPreferences("configureText", Context.MODE_PRIVATE);
        int mediaValue = sharedPreferences.getInt("media", 0);
        return mediaValue;
    }

    private int getAlarmState() {
        SharedPreferences sharedPreferences = getSharedPreferences("configureText", Context.MODE_PRIVATE);
        int state = sharedPreferences.getInt("media", 0);
        return state;
    }

    private int getVibrateState() {
        SharedPreferences sharedPreferences = getSharedPreferences("configureText", Context.MODE_PRIVATE);
        int state = sharedPreferences.getInt("media", 0);
        return state;
    }

    private int getSeekBarVal() {
        SharedPreferences sharedPreferences = getSharedPreferences("configureText", Context.MODE_PRIVATE);
        int intValue = sharedPreferences.getInt("seekbarValue", 80);
        // Stored as a positive number and returned negated, so the default 80 comes back as -80.
        return intValue * -1;
    }

    // RSSI相关start

    private void readRssi() {
    }

    //读取连接设备的rssi
    private void readRssi(ReadRssiResponse response) {
        // Keeps the response object and asks the stack for the remote RSSI; without an open link
        // nothing is requested.
        rssiResponse = response;
        if (mGatt != null) {
            mGatt.readRemoteRssi();
        }
    }
    // RSSI相关end

    private BLEMsgReceiver BLEReceiever;

    @Override
    public void onCreate() {
        super.onCreate();

        // Commands from the app arrive on "com.handerstarBMS.BLE". RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        BLEReceiever = new BLEMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.BLE");
        registerReceiver(BLEReceiever, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Dispatches in-app command broadcasts by their TYPE extra. Each TYPE is checked in turn
     * against the same string.
     */
    private class BLEMsgReceiver extends BroadcastReceiver {

        // 当接收到主程序发来的命令
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "11111111111111111111111111111111111");
            if (intent != null) {
                intent.getAction();
                String type = intent.getStringExtra("TYPE");
                if (type.equals("STARTSCAN")) { // 开始扫描

                    // Any current link is dropped and the old list is cleared before scanning.
                    // startScan ignores requests while CONNECTED, so with a link up the scan
                    // starts when its disconnect arrives.
                    if (mAll != null) {
                        scanAfterDisconnect = mState == State.CONNECTED;
                        disConnect();
                        mAll.clear();
                    }
                    startScan();
                }

                if (type.equals("CONNECT")) { // 用户选中设备进行连接

                    // The "mac" extra must be an address from the current scan, since connect
                    // looks it up in mDevices.
                    String macaddress = intent.getStringExtra("mac");
                    connect(macaddress);
                    Log.e(TAG, "接收来自Activity的消息 开始连接");


                }
                if (type.equals("DISCONNECT")) { // 断开连接
                    disConnect();
                }

                if (type.equals("NAME")) { // 设置名称
                    String name = intent.getStringExtra("name");

                    if (mSystemRenameCharacteristic != null) {
                        // The "BT_" prefix keeps the written name containing "BT", the text
                        // onLeScan filters on.
                        mSystemRenameCharacteristic.setValue(("BT_" + name).getBytes());
                        if (mGatt != null) {
                            Log.e("bluetooth", "write " + name);
                            mGatt.writeCharacteristic(mSystemRenameCharacteristic);
                        }
                    } else {
                        Intent intent1 = new Intent("com.handerstarBMS.DATA");
                        intent1.putExtra("TYPE", "STATUS_RENAME"); // 没有改名特征值
                        intent1.setPackage(getPackageName());
                        sendBroadcast(intent1);
                    }
                }
                if (type.equals("WRITE")) {
                    String data = intent.getStringExtra("DATA"); // 写数据
                    // DATA is hex text. WRITE sends it as is, while WRITECRC overwrites its last
                    // two bytes with the CRC and splits long frames.
                    writeData(data);
                }
                if (type.equals("WRITECRC")) {
                    String data = intent.getStringExtra("DATA"); // 写数据
                    writeDataCrc(data);
                }
                if (type.equals("RESET_DATA")) {
                    // Drops any partly reassembled reply, so the next 0x01 packet starts a new
                    // frame.
                    tempDataLength = 0;
                    dataLength = -1;
                    wholeData = "";
                }

                // 获得设备列表
                if (type.equals("GET_DEVICE_LIST")) {
                    // Answers on "com.handerstarBMS.Devicelist", not on the DATA action used by
                    // scan updates, with the last list built by filterConnect.
                    Intent intent1 = new Intent("com.handerstarBMS.Devicelist");
                    try {
                        intent1.putExtra("TYPE", "DEVICE_LIST");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("DEVICE_LIST", mAll);
                        intent1.putExtras(bundle);
                        intent1.setPackage(getPackageName());
                        sendBroadcast(intent1);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "bluetooth onDestory");
        // Undoes the setup in reverse order: requests a disconnect, stops any scan, then
        // unregisters the receiver added in onCreate.
        disConnect();
        if (mBluetooth != null) {
            mBluetooth.stopLeScan(this);
        }
        if (BLEReceiever != null) {
            unregisterReceiver(BLEReceiever);
        }

        super.onDestroy();
    }

}
