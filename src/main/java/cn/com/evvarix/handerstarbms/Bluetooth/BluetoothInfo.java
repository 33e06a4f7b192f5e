/*
 * Gathers process-wide constants and static state for the Bluetooth code: a preference file name
 * and key names, a broadcast action, Handler message codes, and mutable fields such as the
 * connection state. Any class in the process can read or change the static fields directly;
 * GattService writes mBluetoothState and noAutoConnect from its GATT callback.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BluetoothInfo
{
    /*存储模块名字和mac地址*/
    public static final String BLUETOOTH_MYSHAREPREFERENCE = "mysharepreference";
    public static final String BLUETOOTH_NAME = "device_name";
    public static final String BLUETOOTH_ADDRESS = "device_ader";
    public static final String BLUETOOTH_SERIAL_SEND_INFO = "bluetooth_sendinfo";

    /*发送广播*/
    public static final String BLUETOOTH_CONNECT_BROADCAST = "device_connect_bluetooth_broadcast";

        /*sharepreference*/
    public static final String KEY_checkBoxSendNewline = "checkBoxSendNewline";
    public static final String KEY_checkboxReceiveHex = "checkboxReceiveHex";
    public static final String KEY_checkBoxReceiveAddnewline = "checkBoxReceiveAddnewline";
    public static final String KEY_checkBoxSendhex = "checkBoxSendhex";
    public static final String KEY_checkBoxAddtime = "checkBoxAddtime";
    public static final String KEY_checkBoxTimedSend = "checkBoxTimedSend";
    public static final String KEY_editTextSerialSend = "editTextSerialSend";
    public static final String KEY_editTextTimedsendPeriod = "editTextTimedsendPeriod";
    public static final String KEY_textViewSerialReceive = "textViewSerialReceive";



    /**
     * Values for Message.what; GattService sends 100 once service discovery ends and 103 after a
     * disconnect, so the codes must stay distinct.
     */
    public static final int BLUETOOTH_SERIAL_RECEIVED_MESSAGE = 99;
    public static final int BLUETOOTH_CONNECTED_MESSAGE = 100;
    public static final int BLUETOOTH_SERIAL_SEND_MESSAGE = 101;
    public static final int BLUETOOTH_REFRESH_DEVICELIST = 102;
    public static final int BLUETOOTH_DISCONNECTED_MESSAGE = 103;



    public enum BluetoothState
    {
        BLUETOOTH_CONNECTED,    /*连接上*/
        BLUETOOTH_DISCONNECTED   /*断开状态*/
    }


    /**
     * These are plain statics with no locking; of them only upgradingFlag is volatile, so only its
     * writes are guaranteed visible to other threads at once.
     */
    public static ArrayList<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
    public static int receiveTimerCount = 0;
    public static byte[] receiverDataBuffer = new byte[2048];
    public static int receiveCount = 0;
    public static int RECEIVE_WEIT_TIME = 100;
    /**
     * Starts disconnected; GattService switches it on each connect and disconnect callback.
     */
    public static BluetoothState mBluetoothState = BluetoothState.BLUETOOTH_DISCONNECTED;
    public static String previousBluetoothAddress = null;


    /**
     * GattService sets this to 0 on every disconnect.
     */
    public static int noAutoConnect = 1;
    public static volatile boolean upgradingFlag  = false;
    public static boolean upgrading_ConnectCommandFlag = true;


}
