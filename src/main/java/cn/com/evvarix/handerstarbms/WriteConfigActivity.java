/*
 * Shows a device's configuration in an expandable list and fills it through a timed chain of
 * register reads sent as broadcasts. refresh clears the adapter and posts queryRunnable, which
 * once a second sends one query frame on the "com.handerstarBMS.BLE" action and advances
 * queryOrder. At step 8 it hands the stored reply strings to the adapter and ends the chain.
 * Replies come back through DATAMsgReceiver into updateUI, which picks a parser by the reply's
 * third byte and, where that byte repeats, by the current queryOrder, so the runnable and the
 * parser depend on that shared counter. SYNC_CONFIG_START and SYNC_CONFIG_END broadcasts on
 * "com.handstart.home" bracket each chain.
 */
package cn.com.evvarix.handerstarbms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.com.evvarix.handerstarbms.Adapter.MyExpandableListViewAdapter;
import cn.com.evvarix.handerstarbms.Utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class WriteConfigActivity extends AppCompatActivity {


    private ExpandableListView mExpandableListView = null;
    /**
     * Group titles and child lists line up by index: group i in the adapter shows the children in
     * mItemNameList.get(i).
     */
    private List<String> mGroupNameList = null;
    private List<List<String>> mItemNameList = null;
    private MyExpandableListViewAdapter mAdapter = null;
    private Button refreshButton;
    private Button exitButton;

    /**
     * Runs from 0 to 8 while a chain is active and is reset to 0 when it ends. It is incremented
     * right after each query is sent, so a reply to the query of step N is parsed while the
     * counter already holds N+1.
     */
    private int queryOrder = 0; //The Order for Query Registers
    private TextView titleTextview;
    private Handler mHandler;
    /**
     * Set in onResume and cleared in onStop. While it is false the runnable neither sends nor
     * reposts itself, so the chain halts at its current step.
     */
    private boolean viewIsVisible;

    /**
     * The single runnable that drives the chain. refresh removes it before reposting it, so at
     * most one copy is ever pending.
     */
    private Runnable queryRunnable;

    public ProgressBar mProgressBar;
    private DATAMsgReceiver BLEReceiever;

    private int serialCount;
    private int resistanceValue;
    private int resistanceCount;
    private int preChargeDischargeTime;

    private int batteryCapacity;
    private int loopCount;

    private float chargeRefrenceCurrent;
    private float dischargeRefenceCurrent;
    private float chargeShortCurrent;
    private float dischargeShortCurrent;
    private int onetimePassword;
    private int permanentPassword;
    private int shortReserve;
    private int shortReserve2;

    private int sleepMode;
    private int balanceMode;
    private int coolMode;
    private int heatMode;
    private int mosRelayMode;

    /**
     * Becomes true once a reply whose third byte is 0x82 has been parsed.
     */
    private boolean isReadSafteyData;

    /**
     * Raw hex replies kept per response kind. Step 8 of the chain passes seven of them to the
     * adapter in a fixed order.
     */
    String bleData34;
    String bleData41;
    String bleData42;
    String bleData43;
    String bleData44;
    String bleData45;
    String bleData46;
    String bleData47;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                 finish();
            }
        });

        refreshButton = findViewById(R.id.buttonRefresh);
        titleTextview = findViewById(R.id.TextviewTitle);
        // A press only starts a chain while queryOrder is 0, so presses during a running chain are
        // ignored. A chain halted midway by onStop also leaves the counter nonzero until onResume
        // calls refresh.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(queryOrder == 0) refresh();
            }
        });

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mExpandableListView = (ExpandableListView) findViewById(R.id.recycleDevicelist);
        /*---------- Cancel the group indicator ----------*/
        mExpandableListView.setGroupIndicator(null);

        /**
         * Initialize the data
         */
        initData();
        /**
         * Created a custom adapter
         */
        mAdapter = new MyExpandableListViewAdapter(this, mGroupNameList,mItemNameList);
        /*---------- Associate setAdapter for ExpandableListView ----------*/
        mExpandableListView.setAdapter(mAdapter);
        /*---------- Set the group to click on event ----------*/
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true consumes the click, so a group with an empty title never expands;
                // other groups get the default expand and collapse.
                String string = mGroupNameList.get(groupPosition);
                if(string.isEmpty()) {
                    return true;
                }
                else return false;
            }
        });
        /*---------- Child item click event ----------*/
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                if(childPosition == 9999) {
                    String[] roleNames = { getString(R.string.Confirm) };
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(WriteConfigActivity.this);
                    builder2.setTitle(getString(R.string.Parameter_setting_failed))
                            .setItems(roleNames, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                // Returning false leaves the click to the list's default handling.
                return false;
            }
        });


        // Registered as not exported, so broadcasts from other apps are not delivered to it. It
        // stays registered until onDestroy, so replies are still parsed while the activity is
        // stopped.
        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        registerReceiver(BLEReceiever, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        isReadSafteyData = false;

         // Created on the main thread, so the runnable and the view changes it makes run there.
         mHandler = new Handler();

        queryRunnable = new Runnable(){
            @Override
            public void run(){

                String str="";

                // When the view is hidden, the runnable returns without reposting, which stops the
                // chain.
                if(viewIsVisible) {
                    Log.e("query","query older" + queryOrder);
                    switch (queryOrder) {
                        // Step 0 announces the start of the sync before it sends its own query.
                        case 0:
                            Intent intent0 = new Intent("com.handstart.home");
                            intent0.putExtra("TYPE", "SYNC_CONFIG_START");
                            sendBroadcast(intent0);
                            str = "0103231c00048e4b";
                            break;
                        case 1:
                            str = "0103d115000c6d37";
                            break;
                        case 2:
                            str = "010323180004cf8a";
                            break;
                        case 3:
                            str = "0103210000418fc6";
                            break;
                        case 4:
                            str = "0103232000184f8e";
                            break;
                        case 5:
                            str = "0103231000084e4d";
                            break;
                        case 6:
                            str = "0103230000084f88";
                            break;
                        case 7:
                            str = "010323080008ce4a";
                            break;
                        // Step 8 sends no query. It pushes the stored replies to the adapter,
                        // announces the end of the sync, and falls into default only to set str,
                        // which the queryOrder < 8 check then leaves unsent.
                        case 8:
                            String data1 = bleData46;
                            String data2 = bleData34;
                            String data3 = bleData45;
                            String data4 = bleData41;
                            String data5 = bleData47;
                            String data6 = bleData44;
                            String data7 = bleData42;
                            mAdapter.setStringdata(data1, data2, data3, data4, data5, data6, data7);
                            mAdapter.notifyDataSetChanged();

                            /*使用Intent 发作广播*/
                            Intent intent2 = new Intent("com.handstart.home");
                            intent2.putExtra("TYPE", "SYNC_CONFIG_END");
                            sendBroadcast(intent2);
                            // falls through to the default query
                        default:
                            str = "0103d0000026fcd0";
                            break;
                    }

                    // Only steps 0 to 7 send a query, one each.
                    if(queryOrder < 8) {/*使用Intent 发作广播*/
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", str);
                        sendBroadcast(intent);
                    }
                    // After step 8 the counter becomes 9, which is above 8, so it resets to 0,
                    // hides the progress bar and enables the list. After any earlier step the
                    // runnable reposts itself for 1000 ms later. Step 8 therefore runs about nine
                    // seconds after refresh.
                    queryOrder++;
                    if(queryOrder>8){
                        queryOrder = 0;
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mExpandableListView.setEnabled(true);
                    }else {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }
        };

        mProgressBar = findViewById(R.id.progressbar);

        // The list stays disabled until a chain completes, so items cannot be opened for change
        // while values are still being read.
        mExpandableListView.setEnabled(false); // close function before refresh done.

    }

    /**
     * Builds 19 group titles and 19 child lists in matching order for the adapter.
     */
    private void initData() {
        mGroupNameList = new ArrayList<>();
        mGroupNameList.add(getString(R.string.basic_setting));
        mGroupNameList.add(getString(R.string.Dormancy_function));
        mGroupNameList.add(getString(R.string.Heating_function));
        mGroupNameList.add(getString(R.string.Condensation_function));
        mGroupNameList.add(getString(R.string.Equilibrium_function));
        mGroupNameList.add(getString(R.string.Single_section_overvoltage));
        mGroupNameList.add(getString(R.string.Single_low_pressure));
        mGroupNameList.add(getString(R.string.Total_pressure_overvoltage));
        mGroupNameList.add(getString(R.string.Total_pressure_low));
        mGroupNameList.add(getString(R.string.Charge_overcurrent));
        mGroupNameList.add(getString(R.string.Discharge_overcurrent));
        mGroupNameList.add(getString(R.string.Over_temperature_charging));
        mGroupNameList.add(getString(R.string.Charging_low_temperature));
        mGroupNameList.add(getString(R.string.Discharge_over_temperature));
        mGroupNameList.add(getString(R.string.Discharge_low_temperature));
        mGroupNameList.add(getString(R.string.MOS_over_temperature));
        mGroupNameList.add(getString(R.string.Pressure_difference_is_too_large));
        mGroupNameList.add(getString(R.string.Low_electricity_consumption));
        mGroupNameList.add(getString(R.string.shortProtection));

        mItemNameList = new ArrayList<>();

        // The first group has eight children; each of the other groups has one.
        List<String> item1 = new ArrayList<>();
        item1.add("mos继电器设置");
        item1.add("电池设置");
        item1.add("串数");
        item1.add("电池包容量");
        item1.add("循环次数");
        item1.add("预充时间");
        item1.add("采样电阻阻值");
        item1.add("采样电阻数量");
        mItemNameList.add(item1);

        List<String> item2 = new ArrayList<>();
        item2.add("休眠功能");
        mItemNameList.add(item2);

        List<String> item3 = new ArrayList<>();
        item3.add("加热功能");
        mItemNameList.add(item3);

        List<String> item4 = new ArrayList<>();
        item4.add("冷凝功能");
        mItemNameList.add(item4);

        List<String> item5 = new ArrayList<>();
        item5.add("均衡功能");
        mItemNameList.add(item5);

        List<String> item6 = new ArrayList<>();
        item6.add("单节过压");
        mItemNameList.add(item6);

        List<String> item7 = new ArrayList<>();
        item7.add("单节低压");
        mItemNameList.add(item7);

        List<String> item8 = new ArrayList<>();
        item8.add("总压过压");
        mItemNameList.add(item8);

        List<String> item9 = new ArrayList<>();
        item9.add("总压低压");
        mItemNameList.add(item9);

        List<String> item10 = new ArrayList<>();
        item10.add("充电过流");
        mItemNameList.add(item10);

        List<String> item11 = new ArrayList<>();
        item11.add("放电过流");
        mItemNameList.add(item11);

        List<String> item12 = new ArrayList<>();
        item12.add("充电过温");
        mItemNameList.add(item12);

        List<String> item13 = new ArrayList<>();
        item13.add("充电低温");
        mItemNameList.add(item13);

        List<String> item14 = new ArrayList<>();
        item14.add("放电过温");
        mItemNameList.add(item14);

        List<String> item15 = new ArrayList<>();
        item15.add("放电低温");
        mItemNameList.add(item15);

        List<String> item16 = new ArrayList<>();
        item16.add("MOS过温");
        mItemNameList.add(item16);

        List<String> item17 = new ArrayList<>();
        item17.add("压差过大");
        mItemNameList.add(item17);

        List<String> item18 = new ArrayList<>();
        item18.add("电量过低");
        mItemNameList.add(item18);

        List<String> item19 = new ArrayList<>();
        item19.add("电量过低");
        mItemNameList.add(item19);
    }

    @Override
    public void onDestroy(){
        // Sends SYNC_CONFIG_END so that the listener on "com.handstart.home" sees the sync close
        // even when the activity ends in the middle of a chain.
        unregisterReceiver(BLEReceiever);
        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", "SYNC_CONFIG_END");
        sendBroadcast(intent );
        super.onDestroy();
    }

    @Override
    public void onStop() {
        viewIsVisible = false;
        super.onStop();
    }


    @Override
    public void onResume() {
        viewIsVisible = true;
        refresh();
        super.onResume();
    }

    private void refresh(){
        // Called from onResume, from the refresh button and on a REFRESHWRITECONFIG broadcast. The
        // first step runs 1000 ms after the call.
        mAdapter.clearData();
        mProgressBar.setVisibility(View.VISIBLE);
        titleTextview.setText(getString(R.string.Config_device));
        // A chain still pending or midway is dropped: the reads start again from the first.
        mHandler.removeCallbacks(queryRunnable);
        queryOrder = 0;
        //更新UI
        mHandler.postDelayed(queryRunnable, 1000);
    }


    /**
     * Parses one hex reply. Byte 2 selects the kind of reply, and the current queryOrder tells
     * apart kinds that share a byte-2 value. The first branch that matches and returns ends
     * parsing; the other branches go on to the function-code check.
     */
    private void updateUI(String data) {
        byte[] byteArray = Utils.hexToBytes(data);
        int[] intArr = new int[byteArray.length];
        // Java bytes are signed, so each byte is masked into the range 0 to 255. For example, byte
        // -126 becomes 130, which is 0x82.
        for (int i = 0; i < byteArray.length; i++) {
            intArr[i] = byteArray[i] & 0xff;
        }
        // A reply shorter than three bytes has no byte 2 to select on, so it is ignored.
        if (intArr.length < 3) {
            return;
        }
        // Reads 13 rows of 5 big-endian 16-bit values, starting at byte 3 with rows 10 bytes
        // apart. The last index read is 3+120+8+1 = 132, so the reply must have 133 bytes. For
        // example, row 1, value 2 comes from bytes 17 and 18.
        if(intArr[2] == 0x82 && intArr.length >= 133) {  //返回地址接收过来为0082，则为读取保护参数
            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 5; j++) {
                    int value = intArr[3 + i * 10 + j * 2] * 256 + intArr[3 + i * 10 + j * 2 + 1];
                    mAdapter.setSafteValue(i, j, value);
                }
            }
            bleData41 = data;
            if (isReadSafteyData == false) {
                isReadSafteyData = true;
            }
        }

        // modeReg takes byte 7 as the high byte and byte 8 as the low byte. Each mode keeps its
        // masked bit value, not 0 or 1. For example, modeReg 0x8200 gives sleepMode 0x0200,
        // balanceMode 0x8000 and zero for the other modes. mosRelayMode swaps the bytes, so byte 8
        // is its high byte.
        if(intArr[2] == 0x18 && intArr.length >= 9) {   //返回地址接收过来为0018，则为读取模式
            int mode1 = intArr[3];
            int mode2 = intArr[4];
            int modeReg = (intArr[7] * 256 + intArr[8]);
            sleepMode= modeReg & 0x0200;
            balanceMode = modeReg & 0x8000;
            coolMode=modeReg & 0x0040;
            heatMode = modeReg & 0x0020;
            mosRelayMode = (intArr[8] * 256 + intArr[7]) & 0x0400;
            mAdapter.setMode(sleepMode, balanceMode, coolMode, heatMode, mosRelayMode);
            bleData34 = data;
            Log.e("data","read bledata34:" + data);
        }

        // Stored whatever queryOrder is. It returns early, so this reply kind never reaches the
        // dialog check.
        if(intArr[2] == 0x30) {
            bleData47 = data;
            Log.e("data","read bledata47");
            return;
        }

        // A 0x10 reply that arrives while the counter is 6 answers the query of step 5; one that
        // arrives at 7 answers step 6. The match only holds if the reply arrives within the
        // one-second gap before the next step.
        if(intArr[2] == 0x10 && queryOrder == 6) {   //返回地址接收过来为0010，bleData44
            bleData44 = data;
            Log.e("data","read bledata44");
            return;
        }

        if(intArr[2] == 0x10 && queryOrder == 7) {   //返回地址接收过来为0010，bleData42
            bleData42 = data;
            Log.e("data","read bledata42");
            return;
        }


        // At queryOrder 1 the reply answers the query of step 0. Four big-endian words are read
        // from bytes 3 to 10; for example, 0x00 0x10 in bytes 3 and 4 gives serialCount 16.
        if(intArr[2] == 0x08 && queryOrder == 1 && intArr.length >= 11) {   //返回地址接收过来为0008，则为读取串数、电阻、电阻数量、预充时间
            serialCount = intArr[3] * 256 + intArr[4];
            resistanceValue = intArr[5] * 256 + intArr[6];
            resistanceCount = intArr[7] * 256 + intArr[8];
            preChargeDischargeTime = intArr[9] * 256 + intArr[10];
            mAdapter.set46(serialCount, resistanceValue, resistanceCount, preChargeDischargeTime);
            bleData46 = data;
            Log.e("data","read bledata46");
            return;
        }
        // At queryOrder 3 the reply answers the query of step 2. Integer division by 10 drops the
        // fraction: bytes 0x03 0xE9 give 1001, which becomes 100.
        if(intArr[2] == 0x08 && queryOrder == 3 && intArr.length >= 7) {   //读取额定容量、循环次数
            batteryCapacity = (intArr[3] * 256 + intArr[4]) / 10;
            loopCount = intArr[5] * 256 + intArr[6];
            mAdapter.set45(batteryCapacity, loopCount);
            bleData45 = data;
            Log.e("data","read bledata45");
            return;
        }

        // Answers the query of step 7 if it arrives before step 8 runs. Eight words come from
        // bytes 3 to 18, so the reply needs 19 bytes. The four currents are divided by 10.0f:
        // bytes 0x01 0xF4 give 500, which becomes 50.0.
        if(intArr[2] == 0x10 && queryOrder == 8 && intArr.length >= 19) { //返回地址接收过来为0010，则为读取短路参数
            chargeRefrenceCurrent = (intArr[3] * 256 + intArr[4]) / 10.0f;
            dischargeRefenceCurrent = (intArr[5] * 256 + intArr[6]) / 10.0f;
            chargeShortCurrent = (intArr[7] * 256 + intArr[8]) / 10.0f;
            dischargeShortCurrent = (intArr[9] * 256 + intArr[10]) / 10.0f;
            onetimePassword = intArr[11] * 256 + intArr[12];
            permanentPassword = intArr[13] * 256 + intArr[14];
            shortReserve = intArr[15] * 256 + intArr[16];
            shortReserve2 = intArr[17] * 256 + intArr[18];
            mAdapter.setShort(chargeRefrenceCurrent, dischargeRefenceCurrent, chargeShortCurrent, dischargeShortCurrent, onetimePassword, permanentPassword, shortReserve, shortReserve2);
            bleData43 = data;
            Log.e("data","read bledata43");
        }

        // Byte 1 selects the result dialog. Replies from branches that did not return above also
        // reach this check.
        int functionCode = intArr[1];
        // A function code of 0x10 or 0x06 shows the success dialog.
        if(functionCode == 0x10 || functionCode == 0x06){  //写寄存器，修改配置文件参数，成功后返回0x10码
            String[] roleNames = { getString(R.string.Confirm) };
            AlertDialog.Builder builder2 = new AlertDialog.Builder(WriteConfigActivity.this);
            builder2.setTitle(getString(R.string.Parameter_setting_succeeded))
                    .setItems(roleNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else if (functionCode == 0x90 || functionCode == 0x86) { // 出错
            String[] roleNames = { getString(R.string.Confirm) };
            AlertDialog.Builder builder2 = new AlertDialog.Builder(WriteConfigActivity.this);
            builder2.setTitle(getString(R.string.Parameter_setting_failed))
                    .setItems(roleNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Dispatches on the TYPE extra. DID_UPDATE_DATA passes DATA to updateUI, REFRESHWRITECONFIG
     * restarts the read chain, and ERRORFORMAT shows a toast. It runs on the main thread because
     * it was registered without a handler.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = null;
            if (intent != null) {
                intent.getAction();
                String type = intent.getStringExtra("TYPE");

                if (type.equals("DID_UPDATE_DATA")) {
                    data = intent.getStringExtra("DATA");
                    updateUI(data);
                    Log.e("data","Read data2");
                }

                if (type.equals("REFRESHWRITECONFIG")) {
                   refresh();
                }

                if (type.equals("ERRORFORMAT")) {
                    Toast.makeText(WriteConfigActivity.this,getString(R.string.entererror),Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
