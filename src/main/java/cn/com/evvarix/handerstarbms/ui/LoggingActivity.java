/*
 * Reads the BMS event log over BLE and shows it as a list. It broadcasts a fixed WRITE command
 * after 1 s and then every 2 s while the list is empty. Replies arrive as hex strings in
 * "com.handerstarBMS.DATA" broadcasts with TYPE DID_UPDATE_DATA. updateUI checks each reply's
 * Modbus CRC-16, and when byte 2 equals 200 it parses 100 two-byte records into Logging rows,
 * which stops the polling. The clear button sends another fixed command and empties the list on
 * the device side of the screen only.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.Logging;
import cn.com.evvarix.handerstarbms.Adapter.LoggingAdapter;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.MyLinearLayoutManager;
import cn.com.evvarix.handerstarbms.Utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class LoggingActivity extends AppCompatActivity {

    private DATAMsgReceiver BLEReceiever;
    /**
     * The handler, updateUI and the clear button all share this list, and polling continues only
     * while it is empty.
     */
    List<Logging> list = new ArrayList<>();
    public RecyclerView logging_recyc;
    public LoggingAdapter adapter ;

    /**
     * Each what == 1 message sends the read command and schedules the next try only if no records
     * have been parsed yet.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //发送读取日志命令
                if(list.size()==0){
                    sendCommand("0103c0080064f9e3");
                    checkData();
                }

            }
        }
    };

    /**
     * Schedules another read in 2 s while the list is still empty.
     */
    public void checkData(){
        if(list.size()==0){
            handler.sendEmptyMessageDelayed(1,2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logging);
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        registerReceiver(BLEReceiever, filter,Context.RECEIVER_NOT_EXPORTED);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand("010610070001fd0b");
                // The list is emptied right after the command is sent, without waiting for a
                // reply. The adapter receives the same now-empty list.
                list.clear();
                if(adapter!=null){
                    adapter.setDataList(list);
                }
            }
        });

        logging_recyc = (RecyclerView) findViewById(R.id.logging_recyc);
        // The first read is sent 1 s after creation.
        handler.sendEmptyMessageDelayed(1,1000);


    }

    /**
     * 解析返回信息
     * @param data
     */
    private void updateUI(String data){
        // The hex string is turned into bytes. Each byte is then masked to 0..255 because Java
        // bytes are signed; for example, byte -56 becomes 200.
        byte[] recieve_data = Utils.hexToBytes(data);
        Log.e("Main","received："+"Len:"+data.length()+" ["+data+"]");
        int dataLen = recieve_data.length;
        int [] hexData = new int[dataLen];
        for (int i=0;i<recieve_data.length;i++){
            hexData[i] = recieve_data[i] & 0xFF;
        }

        // At least 3 bytes are needed, because the CRC check reads the last two and the type test
        // reads index 2.
        if(dataLen<3){
            Log.e("data","length <3");
            return;
        }

        //modbus crc校验
        int crc = 0xFFFF;
        for (int pos = 0; pos < dataLen - 2; pos++) {
            crc ^= (hexData[pos] & 0xFF);          // XOR byte into least sig. byte of crc
            for (int i = 8; i != 0; i--) {    // Loop over each bit
                if ((crc & 0x0001) != 0) {      // If the LSB is set
                    crc >>= 1;                    // Shift right and XOR 0xA001
                    crc ^= 0xA001;
                } else                            // Else LSB is not set
                    crc >>= 1;                    // Just shift right
            }
        }
        // Splits the CRC into a high byte (crc / 256) and a low byte. The frame must end with the
        // low byte and then the high byte; for example, crc 0x1234 requires the frame to end with
        // 0x34, 0x12. Either mismatch rejects the frame.
        int stix_crc = crc / 256;
        int fifa_crc = crc -  stix_crc * 256;
        if((stix_crc!= (hexData[dataLen-1] & 0xFF))|(fifa_crc!=(hexData[dataLen-2]&0xFF))){
            Log.e("Main","received crc error："+"Len:"+data.length()+" ["+data+"]");
            return;
        }

        // 200 matches the 100 records of 2 bytes read below. The loop reads indexes 3 to 202
        // without checking dataLen, so such a frame is expected to be 205 bytes long including the
        // CRC.
        if (hexData[2]==200){
            list.clear();
            int index = 3;
            // The index in this array is the event code, 0 to 20; codes outside it show as empty
            // text.
            String [] eventTypeString = {
                    getString(R.string.na_name),//NA
                    getString(R.string.power_on),//上电
                    getString(R.string.sleep_string),//睡眠
                    getString(R.string.balance_on),//打开均衡
                    getString(R.string.heat_on),//开机加热
                    getString(R.string.cool_on),//开机制冷
                    getString(R.string.Vcall_OV_Protect),//整包过压告警
                    getString(R.string.Vbat_OV_Protect),//单体过压告警
                    getString(R.string.Chg_OC_Protect),//充电过流
                    getString(R.string.Vcall_UV_Protect),//整包欠压告警
                    getString(R.string.Vbat_UV_Protect),//单体欠压告警
                    getString(R.string.Dsg_OC_Protect),//放电过流
                    getString(R.string.Chg_UT_Protect),//充电低温告警
                    getString(R.string.Dsg_UT_Protect),//放电低温告警
                    getString(R.string.Chg_OT_Protect),//充电高温告警
                    getString(R.string.Dsg_OT_Protect),//放电高温告警
                    getString(R.string.Vdelta_OP),//压差告警
                    getString(R.string.CBC_Protect),//电流校正告警
                    getString(R.string.Error_AFE1),//AFE第一片错误
                    getString(R.string.Error_AFE2),//AFE第二片错误
                    getString(R.string.Error_StoreE2P2), //掉电保护
            };

            int record_index = 0;
            while (record_index < 100) {
                // Each record is an event-code byte followed by a time byte.
                int logCode = hexData[index++];
                int remainingTime = hexData[index++];
                String test = eventTypeString.length > logCode ? eventTypeString[logCode] : "";
                String time = "";
                // Time bytes 171 and 170 map to fixed labels. Any other positive value is a count
                // of hours, so 5 becomes "5h_Within ". Zero becomes "NA".
                if (remainingTime == 171) {
                    time = "1min_Within";
                } else if (remainingTime == 170) {
                    time = "Greater than 7d";
                } else if (remainingTime > 0) {
                    time = remainingTime + "h_Within ";
                } else {
                    time = "NA";
                }
                // 记录序号从1开始
                list.add(new Logging((record_index + 1) + "", test,time));
                record_index++;
            }
            // The first valid reply creates the adapter and layout manager; later replies reuse
            // them through setDataList. The view cache is sized to the row count (100), so every
            // row stays cached.
            if(adapter==null){
                adapter = new LoggingAdapter(list,this);
                logging_recyc.setAdapter(adapter);
                logging_recyc.setLayoutManager(new MyLinearLayoutManager(this));
                logging_recyc.setItemViewCacheSize(list.size());
            }else{
                logging_recyc.setItemViewCacheSize(list.size());
                adapter.setDataList(list);
            }
            // Cancels any pending retry now that the log has arrived.
            handler.removeCallbacksAndMessages(null);
        }


    }



    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String str = intent.getStringExtra("TYPE");

                // Only TYPE DID_UPDATE_DATA is handled; its DATA extra is the reply as a hex
                // string.
                if (str.equals("DID_UPDATE_DATA")  ) {
                    String data = intent.getStringExtra("DATA");
                    Log.e("data","Read data: "+data);
                    updateUI(data);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the handler messages ensures no read retry fires after the screen is destroyed.
        unregisterReceiver(BLEReceiever);
        handler.removeCallbacksAndMessages(null);
    }

    //发送蓝牙数据
    private void sendCommand(String data){
        // Uses the same action and package restriction as the other screens, with TYPE WRITE and
        // the hex frame to send in DATA.
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.setPackage(getPackageName());
        intent.putExtra("TYPE", "WRITE");
        intent.putExtra("DATA", data);
        sendBroadcast(intent);
    }
}
