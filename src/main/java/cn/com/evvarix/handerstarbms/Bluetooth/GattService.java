/*
 * Runs a bound Android service that holds one BLE GATT connection to a serial-style device, found
 * by a fixed service UUID plus write and notify characteristic UUIDs. A client binds, calls
 * setReceiveHandler, then connect; the GATT callback discovers services, enables notifications on
 * the read characteristic and reports connect and disconnect to that Handler. Incoming
 * notification packets are joined into frames whose length comes from their header, and each full
 * frame is broadcast as hex, while writeToBluetooth sends bytes through the write characteristic.
 * Connection state is also mirrored into BluetoothInfo's static fields.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.myApplication;

import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class GattService extends Service
{
    public static final String ACTION_BLUETOOTH_RECEIVE_DATA = "serialreceive";
    private UUID UUID_BT_SERIALAPP_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID UUID_BT_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID UUID_BT_READ = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Bluetooth client characteristic configuration descriptor (0x2902); writing it on
     * the device switches its notifications on.
     */
    private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private String TAG = "dengsir.GattService:";
    /**
     * Device currently targeted; non-null from connect until the disconnect callback, and compared
     * in connect to choose between toggling off and a new connection.
     */
    public BluetoothDevice mdevice ;
    private BluetoothGatt mbluetoothGatt;
    private BluetoothGattService mbluetoothGattService; // 蓝牙服务
    private BluetoothAdapter mbluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //蓝牙适配器
    private List<BluetoothGattCharacteristic> mbluetoothGattCharacteristics = new ArrayList<BluetoothGattCharacteristic>(); // 蓝牙特征值
    /**
     * Set only when service discovery finds the write UUID and cleared on connect and disconnect;
     * writeToBluetooth treats null as the signal to skip.
     */
    public BluetoothGattCharacteristic mwriteCharacteristic;
    public BluetoothGattCharacteristic mreadCharacteristic;
    /**
     * Receives the connect and disconnect messages; it must be set through setReceiveHandler
     * before a connection completes, since the callbacks send to it without a null check.
     */
    private Handler mBT_ReceiveHandler;

    /**
     * Frame assembly state: dataLength -1 means no frame is being collected, otherwise it is the
     * expected byte count; tempDataLength counts bytes gathered so far and wholeData holds them as
     * hex.
     */
    private int dataLength = -1;
    private int tempDataLength = 0;
    private String wholeData = "";

    /**
     * Running total of bytes passed to writeToBluetooth, used only for logging and never reset on
     * reconnect.
     */
    int sum =0 ;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but every one of them hands back this same service
        // instance.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public GattService getService()
        {
         return GattService.this; }
        }


    /**
     * 蓝牙连接回调方法
     */
    private final BluetoothGattCallback mbluetoothGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {

            if (newState ==BluetoothGatt.STATE_CONNECTED)
            {
                BluetoothInfo.mBluetoothState = BluetoothInfo.BluetoothState.BLUETOOTH_CONNECTED;
                // Characteristics are only usable after discovery, so the UI hears of the
                // connection from onServicesDiscovered, not here.
                mbluetoothGatt.discoverServices();

            }
            if (newState ==BluetoothGatt.STATE_DISCONNECTED)
            {
                BluetoothInfo.noAutoConnect = 0;
                // Closing releases this client; a later connect builds a fresh one through
                // connectGatt.
                mbluetoothGatt.close();
                Log.e("zsy", "断开连接 ");
                BluetoothInfo.mBluetoothState = BluetoothInfo.BluetoothState.BLUETOOTH_DISCONNECTED;
                Message message = new Message();
                message.what = BluetoothInfo.BLUETOOTH_DISCONNECTED_MESSAGE;
                mBT_ReceiveHandler.sendMessage(message);

                mdevice = null;
                // Writes are skipped until discovery on the next connection, and a frame left
                // partial by the drop is dropped with it.
                mwriteCharacteristic = null;
                dataLength = -1;
                tempDataLength = 0;
                wholeData = "";
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
           
            // 发现蓝牙服务后查找串口服务及其读写特征值
                mbluetoothGattService = gatt.getService(UUID_BT_SERIALAPP_SERVICE);
                // The lookup is null when the device lacks the serial service; then no
                // characteristic is stored, yet the connected message below still goes out and
                // writes stay skipped.
                if (mbluetoothGattService != null)
                {
                mbluetoothGattCharacteristics = mbluetoothGattService.getCharacteristics();   // 获取服务的特征值的集合
                    for (final BluetoothGattCharacteristic characteristic : mbluetoothGattCharacteristics)
                    {       
                        if(UUID_BT_READ.equals(characteristic.getUuid()))
                    {
                    mreadCharacteristic = characteristic;
                    // 使能通知读
                    mbluetoothGatt.setCharacteristicNotification(characteristic, true);
                    // 接着需要对该特性描述符进行设置
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    // Notifications need both the local flag set above and the client
                    // configuration descriptor written on the device. Only that descriptor gets the
                    // enable value: Android refuses a second descriptor write while one is pending.
                    for (BluetoothGattDescriptor descriptor : descriptors)
                    {
                        if (!UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) continue;
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mbluetoothGatt.writeDescriptor(descriptor);
                    }
                        // onCharacteristicChanged 这里会触发
                    }         
                   
                if(UUID_BT_WRITE.equals(characteristic.getUuid()))
                {
                    Log.e("zsy", "找服務成功" );
                    mwriteCharacteristic = characteristic;

                }
               
                }
        }
        //通知界面已连接
            Message message = new Message();
            // The device name travels in the Bundle under BLUETOOTH_NAME so the Handler can tell
            // which device connected.
            Bundle bundle=new Bundle();
            bundle.putString(BluetoothInfo.BLUETOOTH_NAME, gatt.getDevice().getName());
            message.setData(bundle);
            message.what = BluetoothInfo. BLUETOOTH_CONNECTED_MESSAGE;
            mBT_ReceiveHandler.sendMessage(message);
        }


        /**
         * 写数据的回调
         */

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Write results arrive asynchronously; myApplication.sendStatus holds the outcome of
            // the most recent write for code that checks it after writeToBluetooth.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                myApplication.sendStatus = true;
            }
            else {
                myApplication.sendStatus = false;
                Log.e("zsy","222222222222222222222222");
            }

        }


        /**
         * 读数据的回调
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            byte[] datas = characteristic.getValue();//底层返回值就这样 未解析之前
            final String str = Utils.bytesToHexFun(datas);//解析之后
            // A packet starting with 0x01 may open a frame, but only when none is in progress;
            // packets arriving while dataLength is set are appended as continuation.
            if(datas[0] ==0x01)
            {

                if(dataLength == -1){
                    if(datas.length == 1){
                        // A lone 0x01 byte opens a frame of 8 bytes in total, counting that byte.
                        dataLength = 8;
                        wholeData = "";
                    }else if(datas[1] == 3 && datas.length > 2){
                        // Header 01 03 N gives N plus 5 bytes in total, so 01 03 10 expects 16 + 5
                        // = 21 bytes; the mask reads N as 0 to 255 rather than a negative byte.
                        dataLength = (datas[2]&0xff);
                        dataLength = dataLength + 5;
                    }

                }
            }

            // Packets that open no frame and arrive with none in progress skip this block and are
            // only posted to the event bus.
            if(dataLength > 0){
                wholeData = wholeData + str;
                tempDataLength += datas.length;
                // Once the count reaches or passes the expected length the whole hex string is
                // broadcast and the state resets; surplus bytes in the last packet stay in that
                // frame rather than starting the next.
                if(tempDataLength >= dataLength){
                    //通知UI 解析实时数据
                    Intent updateIntent = new Intent("com.handerstarBMS.DATA");
                    updateIntent.putExtra("TYPE", "DID_UPDATE_DATA");
                    updateIntent.putExtra("DATA", wholeData);
                    sendBroadcast(updateIntent);
                    tempDataLength = 0;
                    dataLength = -1;
                    wholeData = "";

                }
            }
            // Every notification, framed or not, is also posted as hex on the redata event bus
            // channel.
            LiveEventBus.get("redata", String.class).post(Utils.bytesToHexFun(mreadCharacteristic.getValue()));
        }
    };

    public void disConnect() {
        // Only asks the device to drop the link; cleanup happens in the STATE_DISCONNECTED
        // callback.
        if (mdevice!=null && mbluetoothGatt!=null){
            mbluetoothGatt.disconnect();
        }

    }

    public void connect(String address) {
        // Calling connect with the address already held acts as a toggle and disconnects instead
        // of reconnecting.
        if (mdevice!=null && mdevice.getAddress().equals(address)){
            mbluetoothGatt.disconnect();
            return;
        }
       // Any earlier client is closed first so the service never keeps two GATT clients open.
       if (mbluetoothGatt!=null){
            mbluetoothGatt.close();
        }
        mdevice = mbluetoothAdapter.getRemoteDevice(address);
        mwriteCharacteristic = null;
        // autoConnect false makes one direct connection attempt, and TRANSPORT_LE forces BLE
        // rather than classic Bluetooth.
        mbluetoothGatt=mdevice.connectGatt(getApplicationContext(),
                false, mbluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
    }


    public void writeToBluetooth(final byte[] date)
    {
        // Data is dropped without notice before discovery has found the write characteristic; a
        // false return from writeCharacteristic is only logged.
        if(mwriteCharacteristic==null){
            return;
        }
        boolean b =mwriteCharacteristic.setValue(date);
        boolean b1 =   mbluetoothGatt.writeCharacteristic(mwriteCharacteristic);
        Log.e("zsy", "数据已发送总数=" + (sum+=date.length) +b+"    数据发送状态="+b1);
    }
    public String byte2hex(byte[] bs)
    {
        String str = "";
        String sur = "";
        for (int n = 0; n < bs.length; n++) {
            // %x adds no padding, so each byte gives one or two lowercase digits: {0x0A, 0x1F}
            // yields "a1f".
            sur = String.format("%x", bs[n]); // 转成16进制
            str += sur;
        }
        return str;
    }

    /**
     * Must run before connect, because both the connect and the disconnect callbacks send to this
     * Handler.
     */
    public void setReceiveHandler(Handler mBT_ReceiveHandler) {
        this.mBT_ReceiveHandler = mBT_ReceiveHandler;
    }
}
