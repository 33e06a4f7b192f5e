/*
 * Shows live battery-management readings on the home screen by polling a connected device once per
 * second and decoding its replies. A Handler loop on the main thread broadcasts one of four fixed
 * read commands per tick to the BLE side. DATAMsgReceiver passes each reply string to updateUI,
 * which checks a CRC-16, picks the frame kind from byte 2 and stores the decoded values in fields.
 * Those fields are the shared state that the list syncs, syncAlarmAdapter, displaySoc,
 * refreshNewUI and writeLog read from. HomeMsgReceiver answers other screens with broadcasts of
 * these values, stored logs or protection data, and pauses polling during a configuration sync.
 * The receivers, poll loop, player and database created in onCreateView are released in
 * onDestroyView.
 */
package cn.com.evvarix.handerstarbms.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.alarmAdapter;
import cn.com.evvarix.handerstarbms.Adapter.cellAdapter;
import cn.com.evvarix.handerstarbms.Adapter.myCollectionAdapter;
import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.ProtectActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.myApplication;
import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.ui.socActivity;
import cn.com.evvarix.handerstarbms.view.MyDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {
    public static int signPOSITION;
    private HomeViewModel homeViewModel;
    private myCollectionAdapter mCollectionAdapter;
    private List<String> collectionList;

    private cellAdapter mCelladapter;
    private List<String> cellList;

    private RecyclerView cellRecyclerView;
    private RecyclerView CollectionRecyclerView;
    private Handler mHandler;

    private alarmAdapter mAlarmadapter;
    private List<String> alarmList;

    private Runnable queryRunnable;
    private SQLiteDatabase db;
    private int queryOrder = 0; // 轮流查询命令
    private float current,currentChg, currentDsg;  //电流
    private float totalPressure;//总电压
    private float[] temperatureSensor = new float[6];
    private float mosHighTemperature,mosLowTemperature;
    private float environmentTemperature1,environmenTemperature2,environmenTemperature3;
    private float batteryHighTemperature,batteryLowTemperature;
    private float soc, soh;
    private float batteryLoopCount;
    private int availableCapicity;   //剩余容量
    private int factoryCapicity; //设计容量
    private int fullCapicity;    // 满充容量
    private int startUp,preMOS,dsgMOS,chgMOS,preRelay,dsgRelay,chgRelay,mainRelay; //电池状态：开机状态，预放mos，充电mos，放电mos
    private int differentialPressure; //压差
    private int VcellMax;    //最大单体电压
    private int Vcellmin;    //最小单体电压
    private int VcellMaxPosition;
    private int VcellminPosition;
    private int res;
    /**
     * Protection flags, each 0 or 1, unpacked bit by bit from the two third-safety-status bytes of
     * a 50-byte frame and listed positionally in alarmRealtimeDataList and in every log line.
     */
    private int Vcell_0v,Vcell_UV,Vbat_0V,Vbat_UV,CHG_0C,DSG_0C,Cellchg_0T,Cellchg_UT,Celldsg_0T,Celldsg_UT,Vdelta_0p,SOC_low_p,Tmos_OTP,res5,res6;
    /**
     * Alarm bytes copied whole from a 42-byte frame. In syncAlarmAdapter any nonzero value counts
     * as active, but only AFE1, AFE2, EEPcommunicate, EEPstorage, cbc_DSG and cbc_CHG feed the
     * hardware status colour.
     */
    private int AFE1,AFE2,CAN,EEPcommunicate,SPI,Upper,Client1,LCD,Wifi,BLE,APP,cbc_CHG,EEPstorage,HSE,LSE,FLASH,ADC,HEAT,COOL,cbc_DSG,BALANCE,Directshort;
    //告警：AFE1，AFE2，CAN，EEPROM,SPI,上位机1通信中断,上位机2通信中断,LCD,wifi通信,蓝牙,APP,过流,EEPROM，HSE,LSE,flash,BALANCE,ADC,加热,制冷,short,cbc_CHG,
    private int thirdSafeystatus,thirdSafeystatusSecondbyte;   //Byte3
    /**
     * Latest voltage of each of the 32 cells in mV, filled from the 76-byte frame and written out
     * by writeLog. Values stay 0 until that frame first arrives.
     */
    private int[] serialVoltage = new int[32];
    /**
     * One entry per cell, 1 when that cell's bit is set in the balance words of the 50-byte frame,
     * otherwise 0.
     */
    private int[] serialBalance = new int[32]; //均衡状态
    private int socCalib;
    private TextView detailTextview,titleTextview,textViewAlarmStatus;
    private ImageView pointImageview,imageViewAlarmStatus;
    private ConstraintLayout alarmLayout;
    private Button alarmDetailbutton,switchButton;
    private Button bluetoothButton,protectButton,socButton,mutebutton;;
    private TextView tvSoc, tvCurrentValue, tvVoltageValue,tvCurrentTitle,tvChargeSwitchTitle,tvDischargeTitle,tvVoltageRangetitle,tvDiffTitle,tvTemperatureTitle;
    private TextView tvTemperature,tvTemperatureF,tvDiffValue,tvVoltageRangeValue;
    private Button tvBatteryStatusValue;
    private ImageView ivChargeSwitch,ivDischargeSwitch;
    /**
     * True while the cell list is shown. The SOC button ignores taps while it is true.
     */
    private boolean cellDisplayOn = false;
    private MainActivity mActivity;
    /**
     * Re-evaluated on every 24-byte MOS/relay frame. It selects both the label set shown in the
     * top list and the value mapping that fills it.
     */
    private int isRelayMode = 0;// zero for no Relay mode
    /**
     * Seeded from MainActivity at creation, then kept current by CONNECT_STATUS_CHANGED
     * broadcasts. Poll commands and log ticks only go out while it is true.
     */
    private boolean isConnected;
    private DATAMsgReceiver BLEReceiever;
    private HomeMsgReceiver HomeReceiever;
    private MediaPlayer player=null;
    /**
     * Set when playback starts and cleared by the completion listener. This stops an alarm that
     * repeats on every frame from restarting a sound that is still playing.
     */
    private boolean isPlayerplaying=false;
    private AssetManager assetManager;
    /**
     * Twelve protection values from the last 42-byte frame, in the transposed order built in
     * updateUI, and sent by sendProtectionData. The list is empty until the first such frame.
     */
    private List<String> protectionArray = new ArrayList<>();
    /**
     * logInterval is the TimeInterval preference (default 5) kept as a string and parsed on every
     * tick. logStatus and soundStatus hold YES or NO from preferences.
     */
    private String logInterval ,logStatus="NO",soundStatus="NO";
    private boolean hiddenPageShow;
    private boolean isMute;
    private int curLogCount = 0;// 用于记录日志
    private List<String> logListArray;
    /**
     * Cleared and refilled in place by syncAlarmAdapter with 37 string flags. The same object is
     * put into the AlarmDetailActivity intents and into the local broadcast.
     */
    private ArrayList<String> alarmRealtimeDataList;
    private TextView tvAvailableBatteryTitle,tvAvailableBatteryValue;
    private String language;
    private TextView tvVoltageTitle,tvBatteryStatusTitle;
    /**
     * The framework needs an empty public constructor to recreate the fragment, so arguments
     * travel through newInstance instead.
     */
    public HomeFragment() {
    }
    /**
     * Puts modelId into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static HomeFragment newInstance(String modelId) {
        Bundle arguments = new Bundle();
        arguments.putString("modelId", modelId);

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    /**
     * Binds every view and click handler, then registers the DATA receiver and sets up both lists.
     * After that it starts the one-second poll loop, opens the log database, registers the home
     * receiver and prepares the alarm sound. Order matters: both adapters must exist before
     * setTopSectionDisplayItems and the reset loops run. The database is opened after the loop is
     * posted, but the first tick runs at least a second later on this same thread, so db is open
     * before any log write.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        tvSoc = root.findViewById(R.id.textViewSOC);
        tvTemperatureTitle = root.findViewById(R.id.textViewTemperature);
        tvTemperatureTitle.setText(getActivity().getString(R.string.Temperature));
        tvCurrentTitle = root.findViewById(R.id.textViewCurrent);
        tvAvailableBatteryTitle = root.findViewById(R.id.textViewAvailBatteryTtile);
        tvAvailableBatteryTitle.setText(getActivity().getString(R.string.Residual_capacity));
        tvAvailableBatteryValue = root.findViewById(R.id.textViewAvailBatteryValue);
        tvCurrentTitle.setText(getActivity().getString(R.string.current)+  "(A)");
        tvTemperature = root.findViewById(R.id.textViewTemperatureValue);
        tvTemperatureF = root.findViewById(R.id.textViewTemperatureValueF);
        ivChargeSwitch = root.findViewById(R.id.imageViewChargeSwitch);
        ivDischargeSwitch = root.findViewById(R.id.imageViewDischargeSwitch);
        tvCurrentValue = root.findViewById(R.id.textViewCurrentValue);
        tvVoltageValue = root.findViewById(R.id.textViewVoltageValue);
        tvBatteryStatusValue = root.findViewById(R.id.textViewBatteryStatusValue);
        tvVoltageRangeValue = root.findViewById(R.id.textViewVoltageRangeValue);
        tvDiffValue = root.findViewById(R.id.textViewVoltageDiffValue);
        tvVoltageTitle = root.findViewById(R.id.textViewVoltage);
        tvVoltageTitle.setText(getActivity().getString(R.string.voltage)+"(V)");
        tvChargeSwitchTitle=root.findViewById(R.id.textViewChargeSwitchTitle);
        tvChargeSwitchTitle.setText(getActivity().getString(R.string.chargeSwitch));
        tvDischargeTitle=root.findViewById(R.id.textViewDisChargeSwitchTitle);
        tvDischargeTitle.setText(getActivity().getString(R.string.dischargeSwitch));
        tvBatteryStatusTitle=root.findViewById(R.id.textViewBatteryStatusTitle);
        tvBatteryStatusTitle.setText(getActivity().getString(R.string.battereyStatus));
        tvVoltageRangetitle=root.findViewById(R.id.textViewVoltageRangeTitle);
        tvVoltageRangetitle.setText(getActivity().getString(R.string.voltageRange));
        tvDiffTitle=root.findViewById(R.id.textViewVoltageDiffTitle);
        tvDiffTitle.setText(getActivity().getString(R.string.differential_pressure));
        alarmLayout = root.findViewById(R.id.constraintLayoutAlarm);;
        alarmLayout.setVisibility(View.INVISIBLE);
        mutebutton = root.findViewById(R.id.buttonMute);
        tv_re_name = root.findViewById(R.id.tv_re_name);
        tv_number_cycles=root.findViewById(R.id.tv_number_cycles);
        mutebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips isMute and swaps the icon. playSound checks isMute only before starting,
                // so muting blocks new alarm sounds but does not stop one already playing.
                if (!isMute){
                    isMute=true;
                }else{
                    isMute=false;
                }
                updateMuteIconStatus();
            }
        });
        protectButton = root.findViewById(R.id.buttonProtection);
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProtectActivity.class);
                startActivity(intent);
            }
        });
        pointImageview =  root.findViewById(R.id.imageViewPointer);
        titleTextview = root.findViewById(R.id.TextviewTitle);
        detailTextview =  root.findViewById(R.id.textViewDetail);
        textViewAlarmStatus = root.findViewById(R.id.textViewAlarmDetail);
        imageViewAlarmStatus = root.findViewById(R.id.imageViewAlarmStatus);
        titleTextview.setText(getString(R.string.title_home));
        // The cast requires the host to be MainActivity. Its isConnected seeds this fragment's own
        // copy, and its sendCount and receieveCount counters are shared by the poll loop, updateUI
        // and the connection handler.
        mActivity = (MainActivity) getActivity();
        isConnected =   mActivity.isConnected;
        if (isConnected) {
            detailTextview.setText(getString(R.string.online));
        } else {
            detailTextview.setText(getString(R.string.offline));
        }
        alarmDetailbutton = root.findViewById(R.id.buttonAlarmDetail);
        alarmDetailbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                // putExtras copies the bundle's entries at the moment it is called, so only the
                // second putExtras carries the alarm list to the detail screen.
                bundle.putStringArrayList("alarmRealtimeDataList", alarmRealtimeDataList);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        bluetoothButton = root.findViewById(R.id.buttonBluetooth);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");
                getActivity().sendBroadcast(intent);
                Intent intent2 = new Intent(getActivity(), DeviceListActivity.class);
                startActivity(intent2);
            }
        });

        switchButton = root.findViewById(R.id.buttonSwitch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only toggles visibility. updateUI keeps writing into the cell adapter while the
                // list is hidden, so notifyDataSetChanged on show draws the values collected
                // meanwhile.
                if (!cellDisplayOn) {
                    cellDisplayOn = true;
                    cellRecyclerView.setVisibility(View.VISIBLE);
                    mCelladapter.notifyDataSetChanged();
                } else {
                    cellDisplayOn = false;
                    cellRecyclerView.setVisibility(View.INVISIBLE);
                }
            }
        });

        BLEReceiever = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. With no Handler
        // given, onReceive runs on the main thread, so updateUI can touch views and fields
        // directly.
        getActivity().registerReceiver(BLEReceiever, intentFilter,Context.RECEIVER_NOT_EXPORTED);

        CollectionRecyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewCollection);
        CollectionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // collectionList is still null here. The label list reaches the adapter later through
        // addDevices in setTopSectionDisplayItems.
        mCollectionAdapter = new myCollectionAdapter(collectionList, new ItemClick(), getActivity());
        socButton = root.findViewById(R.id.buttonSoc);
        socButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the SOC detail screen only while the cell list is hidden. It passes
                // capacity and cycle values from the last 50-byte frame, which are 0 before one
                // arrives.
                if (!cellDisplayOn){
                    Intent intent = new Intent(getActivity(), socActivity.class);
                    intent.putExtra("availableCapicity",availableCapicity);
                    intent.putExtra("fullCapicity", fullCapicity);
                    intent.putExtra("factoryCapicity", factoryCapicity);
                    intent.putExtra("batteryLoopCount", batteryLoopCount);
                    startActivity(intent);
                }
            }
        });
        CollectionRecyclerView.setAdapter(mCollectionAdapter);
        cellRecyclerView = (RecyclerView) root.findViewById(R.id.recycleCell);
        cellRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cell adapter likewise starts with a null list. Its contents come only from the
        // per-index setters below and in updateUI.
        mCelladapter = new cellAdapter(cellList, null, getActivity());
        cellRecyclerView.setAdapter(mCelladapter);
        collectionList = new ArrayList<String>();
        alarmList = new ArrayList<String>();
        alarmRealtimeDataList = new ArrayList<String>();
        // isRelayMode is 0 at this point, so the MOS-mode labels are shown first. A 24-byte frame
        // with no MOS bit set switches them later.
        setTopSectionDisplayItems();
        cellList = new ArrayList<String>();
        // Seeds all 32 cell slots with zero voltage, no balancing and zero temperature, so the
        // list can draw before any frame arrives. 32 matches the sizes of serialVoltage and
        // serialBalance.
        for (int i = 0; i < 32; i++) {
            mCelladapter.setSerialVoltage(i, "0");
            mCelladapter.setBalance(i, 0);
            mCelladapter.setSerialTemperature(i, 0);
        }
        // Nineteen placeholder values cover both label sets: 16 rows in MOS mode and 17 in relay
        // mode.
        for (int i = 0; i < 19; i++) {
            mCollectionAdapter.setColValue(i, "--");
        }
        // A Handler created here binds to the main looper. The poll loop therefore runs on the UI
        // thread alongside the receivers, and all three touch the shared fields one at a time.
        mHandler = new Handler();
        queryRunnable = new Runnable() {
            @Override
            public void run() {
                // While a configuration sync runs, nothing is sent and no counters change. The
                // loop still reschedules at the end, so polling resumes on the first tick after
                // SYNC_CONFIG_END.
                if (!isSyncConfig) {
                    String sendBuffer = "0103d0000026fcd0";//hex格式发送命令
                    // queryOrder walks 0, 1, 2, 3 and wraps, so each of the four fixed commands
                    // goes out once every four ticks, roughly every four seconds.
                    switch (queryOrder) {
                        case 0:
                            sendBuffer = "0103d0000026fcd0";//hex格式发送命令
                            break;
                        case 1:
                            sendBuffer = "0103d02600195d0b";//hex格式发送命令d026,19word
                            break;
                        case 2:
                            sendBuffer = "0103d115000c6d37";//hex格式发送命令,d115
                            break;
                        case 3:
                            sendBuffer = "0103d1000015bd39";//hex格式发送命令,d100,21word
                            break;
                    }
                    // sendCount rises on every unpaused tick, connected or not. On connect it is
                    // set to -1 so that updateUI restarts both counters from the first good reply.
                    mActivity.sendCount++;
                    if (isConnected) {
                        Intent sendIntent = new Intent("com.handerstarBMS.BLE");
                        sendIntent.putExtra("TYPE", "WRITE");
                        sendIntent.putExtra("DATA", sendBuffer);
                        // getActivity returns null once the fragment is detached. In that case the
                        // broadcast is skipped and the tick still reschedules.
                        if(getActivity()!=null){
                            getActivity().sendBroadcast(sendIntent);
                        }
                    }
                    // The flag is set by a CLEARPROTECTION request and cleared here first, so each
                    // request sends the fixed write once. The write goes out 500 ms after this
                    // tick's poll command, and unlike that command it is not gated on isConnected.
                    if (isNeedForClearProtectRecord) {
                        isNeedForClearProtectRecord = false;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent sendIntent = new Intent("com.handerstarBMS.BLE");
                                sendIntent.putExtra("TYPE", "WRITE");
                                String data = "0106100100011d0a";
                                sendIntent.putExtra("DATA", data);
                                if(getActivity()!=null){
                                    getActivity().sendBroadcast(sendIntent);
                                }
                            }
                        }, 500);
                    }
                    // Counts connected ticks. With the default interval of 5, the count must reach
                    // 6 before a write, so about one log line is written every six seconds. The
                    // counter resets even when logging is off.
                    if (isConnected) {
                        curLogCount++;
                        if (curLogCount> Integer.valueOf(logInterval)){
                            if (logStatus.equals("YES")) {
                                writeLog();
                            }
                            curLogCount = 0;
                        }
                    }
                    queryOrder++;
                    if (queryOrder > 3) {
                        queryOrder = 0;
                    }
                }
                // Posting itself again from run keeps a single chain of ticks. removeCallbacks in
                // onDestroyView ends the chain by removing the pending post.
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(queryRunnable, 1000);
        initSql();
        syncAlarmAdapter(); // 先以0值显示告警信息
        HomeReceiever = new HomeMsgReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.handstart.home");
        getActivity().registerReceiver(HomeReceiever, intentFilter2,Context.RECEIVER_NOT_EXPORTED);
        // The alarm sound is a packaged asset, read through its file descriptor with the asset's
        // offset and length. If the asset cannot be opened, the IOException is only printed and
        // the player stays unprepared.
        player = new MediaPlayer();
        assetManager = getResources().getAssets();
        try {
            AssetFileDescriptor fileDescriptor = assetManager.openFd("bbb.wav");
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            asyncPrepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e("mp", "播放完成");
                isPlayerplaying = false;
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("mp", "播放错误");
                // Returning false makes MediaPlayer go on to call the completion listener, which
                // clears isPlayerplaying after an error as well.
                return false;
            }
        });
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        Log.e("home","create view");
        // The first gauge draw is delayed 500 ms and hopped onto the UI thread. displaySoc centres
        // the pivot from the image's measured size, which is 0 until layout has run.
        Handler handler2 = new Handler(Looper.getMainLooper());
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displaySoc(-63); // default -63
                        }
                    });
                }
            }
        }, 500);
        if(PrefUtils.getString("isSoundOn","NO",getActivity()).equals("YES")){
            isMute=false;
        }
        // Tapping the status tile opens the same alarm detail screen, with the list carried by the
        // second putExtras.
        tvBatteryStatusValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                bundle.putStringArrayList("alarmRealtimeDataList", alarmRealtimeDataList);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Tapping the device name opens the rename dialog.
        tv_re_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog();
            }
        });
        return root;
    }
    TextView tv_number_cycles;
    private TextView tv_re_name;
    @Override
    public void onStop() {
        viewIsVisible = false;
        super.onStop();
    }
    private boolean viewIsVisible;
    /**
     * Releases what onCreateView set up: both receivers are unregistered, the pending poll tick is
     * removed, the player is released and the log database closed. Receivers are unregistered from
     * getActivity, which is still attached during onDestroyView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (HomeReceiever != null) {
            getActivity().unregisterReceiver(HomeReceiever);
            Log.e("home","unregisterReceieve");
        }
        // What onCreateView made goes with its view, as a new view makes its own.
        if (BLEReceiever != null) {
            getActivity().unregisterReceiver(BLEReceiever);
        }
        if (mHandler != null&&queryRunnable!=null) {
            mHandler.removeCallbacks(queryRunnable);
        }
        player.release();
        db.close();
    }
    @Override
    public void onDestroy() {
        Log.e("devlog","HomeDestory");
        super.onDestroy();
    }
    /**
     * Changes made on other screens take effect when this fragment resumes. The log switch, sound
     * switch and log interval (default 5 ticks) are re-read each time.
     */
    @Override
    public void onResume(){
        super.onResume();
        viewIsVisible=true;
        logStatus = PrefUtils.getString("isLogOn", "NO", getActivity());
        soundStatus = PrefUtils.getString("isSoundOn", "NO", getActivity());
        logInterval = String.valueOf(PrefUtils.getInt("TimeInterval", 5, getActivity()));
    }
    /**
     * 校验接收到的数据，解析后刷新界面
     */
    private void updateUI(String readBuffer) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String dateString = formatter.format(currentTime);
        Log.e("HOME",readBuffer);
        byte[] receiveBuffer = Utils.hexToBytes(readBuffer);//蓝牙接收到的数组是字符串，需要变化为byte数组

        Log.e("Main", "received：Len:"+readBuffer.length()+" [" + readBuffer + "]");
        int Length = receiveBuffer.length;
        int[] data2 = new int[Length];
        // Masking with 0xff turns Java's signed bytes into 0..255, so the high*0x100+low sums
        // below come out right. For example, byte -1 becomes 255.
        for (int i = 0; i < receiveBuffer.length; i++) {
            data2[i] = receiveBuffer[i] & 0xff;
        }
        // A frame shorter than 3 bytes cannot hold byte 2, which every frame-kind check reads.
        if (Length < 3) {
            Log.e("data", "length <3");
            return;
        }
        // Modbus-style CRC-16: it starts at 0xFFFF, uses the reflected polynomial 0xA001 and runs
        // over every byte except the last two, which carry the received checksum.
        int crc = 0xffff;
        for (int pos = 0; pos < Length-2; pos++) {
            crc ^= data2[pos] & 0xff;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) == 1) {
                    crc >>= 1;
                    crc ^= 0xa001;
                } else {
                    crc >>= 1;
                }
            }
        }
        long crc1 = crc;
        // Splits the 16-bit result into its two bytes: 0x12AB gives crcH 0x12 and crcL 0xAB. The
        // low byte is matched against the second-to-last byte and the high byte against the last.
        long crcH = crc1 / 0x100;
        long crcL = crc1 - crcH * 0x100;
        long CRCH = data2[Length - 1] & 0xff;
        long CRCL   = data2[Length - 2] & 0xff;
        // 高低两个字节都相符时校验才正确
        boolean isCRCRight = (crcH == CRCH && crcL == CRCL);
        // A frame that fails the check is dropped before any field, counter or view changes.
        if (!isCRCRight) {
            Log.e("Main", "received crc error：Len:"+readBuffer.length()+" [" + readBuffer + "]");
            return;
        } else {
            // -1 is the just-connected marker set by the connection handler. The first good reply
            // resets both counters to 0, and every later good reply adds one to Rx.
            if (mActivity.sendCount == -1) {   //刚刚连接成功
                mActivity.sendCount = 0;
                mActivity.receieveCount = 0;
            } else {
                mActivity.receieveCount++;
            }
            if (isConnected) {
                if (mActivity.sendCount != -1) {
                    detailTextview.setText("Tx:" + mActivity.sendCount + " Rx:" + mActivity.receieveCount);
                }
            }
        }
        // Byte 2 is the number of payload bytes, which start at index 3. A value of 42 covers
        // indices 3 to 44, and the length guard keeps reads up to index 41 in range. The
        // non-short-circuit & always evaluates data2[2] as well; the Length < 3 return above keeps
        // that index valid.
        boolean IsAlarmMessage = Length > 41 & data2[2]==42; //告警信息
        if (IsAlarmMessage) {
            // Alarm bytes are copied as is from indices 21 to 41. cbc_CHG comes from index 32,
            // between APP and EEPstorage.
            AFE1=data2[21];
            AFE2=data2[22];
            CAN=data2[23];
            EEPcommunicate=data2[24];
            SPI=data2[25];
            Upper=data2[26];
            Client1=data2[27];
            LCD=data2[28];
            Wifi=data2[29];
            BLE=data2[30];
            APP=data2[31];
            EEPstorage=data2[33];
            HSE=data2[34];
            LSE=data2[35];
            FLASH=data2[36];
            BALANCE=data2[37];
            ADC=data2[38];
            HEAT=data2[39];
            COOL=data2[40];
            cbc_CHG=data2[32];
            cbc_DSG=data2[41];
            //根据MOS和继电器状态判断CBC
            if((preMOS>0)|(chgMOS>0)|(dsgMOS>0)|(preRelay>0)|(chgRelay>0)|(dsgRelay>0)|(mainRelay>0)){
                cbc_CHG=0;
                cbc_DSG=0;
            }
            // Bytes 9 to 20 form three groups of four: 9-12, 13-16 and 17-20. The list takes the
            // first byte of each group, then the second, and so on, so entry 3k+g is
            // data2[9+4g+k]. For example, entry 4 is data2[14].
            protectionArray.clear();
            protectionArray.add(String.valueOf(data2[9]));
            protectionArray.add(String.valueOf(data2[13]));
            protectionArray.add(String.valueOf(data2[17]));

            protectionArray.add(String.valueOf(data2[10]));
            protectionArray.add(String.valueOf(data2[14]));
            protectionArray.add(String.valueOf(data2[18]));

            protectionArray.add(String.valueOf(data2[11]));
            protectionArray.add(String.valueOf(data2[15]));
            protectionArray.add(String.valueOf(data2[19]));

            protectionArray.add(String.valueOf(data2[12]));
            protectionArray.add(String.valueOf(data2[16]));
            protectionArray.add(String.valueOf(data2[20]));
        }
        // 76 payload bytes at indices 3 to 78. The 32 cell voltages sit at 3..66, followed by the
        // maximum, minimum, their positions, the difference and the total. Each is a high byte
        // times 0x100 plus a low byte.
        boolean IsBatteryMessage = Length > 78 & data2[2]==76; //单体电压信息
        if (IsBatteryMessage) {
            differentialPressure=data2[75]*0x100+data2[76];
            int totalPressure1=data2[77]*0x100+data2[78];
            // The raw total counts 10 mV steps: raw 5120 gives 5120 * 10 / 1000 = 51.2 V.
            totalPressure=totalPressure1 * 10.0f / 1000;
            VcellMax=data2[67]*0x100+data2[68];
            Vcellmin=data2[69]*0x100+data2[70];
            VcellMaxPosition=data2[71]*0x100+data2[72];
            VcellminPosition=data2[73]*0x100+data2[74];
            for(int i=0;i<32;i++){
                int severV=((data2[3+2*i]&0xff)*0x100+data2[4+2*i]);
                serialVoltage[i]=severV;
                mCelladapter.setSerialVoltage(i, String.valueOf(severV));
            }
            // Refreshes the cell list whether or not it is visible, so it shows current values the
            // moment it is switched on.
            mCelladapter.notifyDataSetChanged();
        }
        // 50 payload bytes at indices 3 to 52. Temperatures are tenths of a degree offset by 400:
        // raw 650 gives (650 - 400) / 10 = 25.0 °C, and raw 350 gives -5.0 °C.
        boolean IsCellMessage =Length > 52 & data2[2]==50; //温度、容量、均衡及保护状态信息
        if (IsCellMessage) { Log.e("data","data32");
            int balance1=data2[49]*0x100+data2[50];
            int balance2=data2[51]*0x100+data2[52];
            int soc2=data2[31]*0x100+data2[32];
            int sohhh=data2[33]*0x100+data2[34];
            batteryHighTemperature=((data2[23]*0x100+data2[24])-400)/10.0f;
            batteryLowTemperature=((data2[25]*0x100+data2[26])-400)/10.0f;
            int environment1=data2[15]*0x100+data2[16];
            int environment2=data2[17]*0x100+data2[18];
            int environment3=data2[19]*0x100+data2[20];
            environmentTemperature1=(environment1-400)/10.0f;
            environmenTemperature2=(environment2-400)/10.0f;
            environmenTemperature3=(environment3-400)/10.0f;
            // The six sensor readings at indices 3..14 fill cell-adapter temperature slots 0..5.
            // The three environment values take slots 6..8.
            for(int i=0;i<6;i++){
                int temper=(data2[3+2*i]*0x100+data2[4+2*i]);
                temperatureSensor[i]=(temper-400)/10.0f;
                mCelladapter.setSerialTemperature(i,temperatureSensor[i]);
            }
            mCelladapter.setSerialTemperature(6,environmentTemperature1);
            mCelladapter.setSerialTemperature(7,environmenTemperature2);
            mCelladapter.setSerialTemperature(8,environmenTemperature3);
            soc=soc2;
            // Bit i of balance1 (bytes 49-50) marks cell i, and bit i of balance2 (bytes 51-52)
            // marks cell i+16. For example, balance1 = 0x0005 sets cells 0 and 2 to 1 and the rest
            // of the first 16 to 0.
            int tempBalance = 0x01;
            for(int i=0;i<16;i++){
                serialBalance[i] = ((tempBalance & balance1) > 0 ? 1:0);
                mCelladapter.setBalance(i, serialBalance[i]);
                tempBalance <<= 1;
            }
            tempBalance = 0x01;
            for(int i=0;i<16;i++){
                serialBalance[i+16] = ((tempBalance & balance2) > 0 ? 1:0);
                mCelladapter.setBalance(i+16, serialBalance[i+16]);
                tempBalance <<= 1;
            }
            soh=sohhh;
            // Capacities arrive in tens of mAh: raw 1000 becomes 10000 mAh. The cycle count is
            // used as read.
            fullCapicity=(data2[37]*0x100+data2[38])*10;
            availableCapicity=(data2[35] * 0x100 + data2[36])*10;
            factoryCapicity = (data2[39] * 0x100 + data2[40]) * 10;
            batteryLoopCount=(data2[41] * 0x100 + data2[42]);
            // Currents are tenths of an amp, so raw 125 gives 12.5 A. The shown current is the
            // charge current when it is above zero, otherwise the discharge current.
            currentChg=(data2[27] * 0x100 + data2[28])/10.0f;
            currentDsg=(data2[29] * 0x100 + data2[30])/10.0f;
            current=currentDsg;
            if(currentChg>0){
                current=currentChg;
            }
            // Byte 48 holds the first eight flags, bits 0x01 to 0x80. Byte 47 holds the next six,
            // bits 0x01 to 0x20.
            thirdSafeystatus=data2[47]&0xff;    //第三保护状态
            thirdSafeystatusSecondbyte=data2[48]&0xff;
            Vcell_0v= (thirdSafeystatusSecondbyte & 0x01) > 0 ? 1:0;
            Vcell_UV= (thirdSafeystatusSecondbyte & 0x02) > 0 ? 1:0;
            Vbat_0V= (thirdSafeystatusSecondbyte & 0x04) > 0 ? 1:0;
            Vbat_UV= (thirdSafeystatusSecondbyte & 0x08) > 0 ? 1:0;
            CHG_0C= (thirdSafeystatusSecondbyte & 0x10) > 0 ? 1:0;
            DSG_0C= (thirdSafeystatusSecondbyte & 0x20) > 0 ? 1:0;
            Cellchg_0T= (thirdSafeystatusSecondbyte & 0x40) > 0 ? 1:0;
            Celldsg_0T= (thirdSafeystatusSecondbyte & 0x80) > 0 ? 1:0;
            Cellchg_UT= (thirdSafeystatus & 0x01) > 0 ? 1:0;
            Celldsg_UT= (thirdSafeystatus & 0x02) > 0 ? 1:0;
            Vdelta_0p= (thirdSafeystatus & 0x04) > 0 ? 1:0;
            res= (thirdSafeystatus & 0x08) > 0 ? 1:0;
            SOC_low_p= (thirdSafeystatus & 0x10) > 0 ? 1:0;
            Tmos_OTP= (thirdSafeystatus & 0x20) > 0 ? 1:0;
        }
        // A 24-byte frame carries the switch states in byte 4, from bit 0 (start-up) to bit 7
        // (main relay). For example, a State of 0x0D sets startUp, chgMOS and dsgMOS.
        boolean IsPortectionMessage =data2[2]==24; //MOS及继电器状态信息
        if (IsPortectionMessage) {
            int secondSafestatus = data2[3];
            int State = data2[4]&0xff;
            startUp= (State & 0x01) > 0 ? 1:0;
            preMOS=(State & 0x02) > 0 ? 1:0;
            chgMOS=(State & 0x04) > 0 ? 1:0;
            dsgMOS=(State & 0x08) > 0 ? 1:0;
            preRelay=(State & 0x10) > 0 ? 1:0;
            chgRelay=(State & 0x20) > 0 ? 1:0;
            dsgRelay=(State & 0x40) > 0 ? 1:0;
            mainRelay=(State & 0x80) > 0 ? 1:0;
            // Any MOS bit set means MOS mode (0), and none means relay mode (1). The labels are
            // rebuilt only when the mode actually changes, so repeated frames of the same kind
            // leave them alone.
            int checkMosCount = (preMOS + chgMOS + dsgMOS);
            boolean isMos = (checkMosCount >0);
            if (isMos) {
                if (isRelayMode == 1) {
                    isRelayMode = 0;
                    setTopSectionDisplayItems();
                }
                isRelayMode = 0;
            } else {
                if (isRelayMode == 0) {
                    isRelayMode = 1;
                    setTopSectionDisplayItems();
                }
                isRelayMode = 1;
            }
        }
        // Values are written after every good frame, using the mapping that matches the labels
        // chosen above. Fields that this frame does not carry keep their last values.
        if (isRelayMode==1){
            syncCollectionAdapterRelayMode();
        }
        if (isRelayMode == 0) {
            syncCollectionAdapter();
        }
        mCelladapter.notifyDataSetChanged();
        mCollectionAdapter.notifyDataSetChanged();
        syncAlarmAdapter();
        // The gauge spans 273 degrees starting at -63. SOC 0 gives -63; SOC 50 gives 50/100*273 -
        // 63 = 73.5, cut to 73; SOC 100 gives 210.
        int socRotate =(int) (soc / 100 * 273 - 63.0);
        displaySoc(socRotate); // default -63
        refreshNewUI();
    }
    /**
     *  同步数据列表（MOS模式）
     */
    private void syncCollectionAdapter() {
        // Indices 0..15 line up with the 16 MOS-mode labels. soc is a float, so 80 shows as 80.0%,
        // and temperatures print with Java's default float text.
        Log.e("home","syncCollectionAdapter");
        mCollectionAdapter.setColValue(0, soc + "%");
        DecimalFormat decimalFormat2=new DecimalFormat("#.##");
        String totalPressure2=decimalFormat2.format(totalPressure);
        mCollectionAdapter.setColValue(1, totalPressure2 + "V");
        mCollectionAdapter.setColValue(2, decFormat(current) + "A");
        mCollectionAdapter.setColValue(3, "" + startUp);
        mCollectionAdapter.setColValue(4, "" + preMOS);
        mCollectionAdapter.setColValue(5, "" + chgMOS);
        mCollectionAdapter.setColValue(6, "" + dsgMOS);
        mCollectionAdapter.setColValue(7, differentialPressure + "mV");
        mCollectionAdapter.setColValue(8, VcellMax + "mV");
        mCollectionAdapter.setColValue(9, Vcellmin + "mV");
        mCollectionAdapter.setColValue(10, "" + VcellMaxPosition);
        mCollectionAdapter.setColValue(11, "" + VcellminPosition);
        mCollectionAdapter.setColValue(12, batteryHighTemperature + "℃");
        mCollectionAdapter.setColValue(13, batteryLowTemperature + "℃");
        mCollectionAdapter.setColValue(14, availableCapicity + "mAh");
        mCollectionAdapter.setColValue(15, fullCapicity + "mAh");
    }

    /**
     * Carries the same values as syncCollectionAdapter, except that indices 4..7 hold the four
     * relay bits in the relay label order. Every later value moves up one place and the list ends
     * at index 16.
     */
    private void syncCollectionAdapterRelayMode() {
        Log.e("home","syncCollectionAdapterRelayMode");
        mCollectionAdapter.setColValue(0, soc + "%");
        DecimalFormat decimalFormat2=new DecimalFormat("#.##");
        String totalPressure2=decimalFormat2.format(totalPressure);
        mCollectionAdapter.setColValue(1, totalPressure2 + "V");
        mCollectionAdapter.setColValue(2, decFormat(current) + "A");
        mCollectionAdapter.setColValue(3, "" + startUp);
        mCollectionAdapter.setColValue(4, "" + preRelay);
        mCollectionAdapter.setColValue(5, "" + mainRelay);
        mCollectionAdapter.setColValue(6, "" + chgRelay);
        mCollectionAdapter.setColValue(7, "" + dsgRelay);
        mCollectionAdapter.setColValue(8, differentialPressure + "mV");
        mCollectionAdapter.setColValue(9, VcellMax + "mV");
        mCollectionAdapter.setColValue(10, Vcellmin + "mV");
        mCollectionAdapter.setColValue(11, "" + VcellMaxPosition);
        mCollectionAdapter.setColValue(12, "" + VcellminPosition);
        mCollectionAdapter.setColValue(13, batteryHighTemperature + "℃");
        mCollectionAdapter.setColValue(14, batteryLowTemperature + "℃");
        mCollectionAdapter.setColValue(15, availableCapicity + "mAh");
        mCollectionAdapter.setColValue(16, fullCapicity + "mAh");
    }
    //同步告警信息并刷新告警状态
    private void syncAlarmAdapter() {
        // Rebuilds the 37-entry list in a fixed order. Entries are positional with no keys, so
        // inserting or reordering one changes the meaning of every later index. Clearing the same
        // object keeps the list held by the button handlers current.
        alarmRealtimeDataList.clear();
        alarmRealtimeDataList.add(String.valueOf(AFE1));
        alarmRealtimeDataList.add(String.valueOf(AFE2));
        alarmRealtimeDataList.add(String.valueOf(CAN));
        alarmRealtimeDataList.add(String.valueOf(EEPcommunicate));
        alarmRealtimeDataList.add(String.valueOf(SPI));
        alarmRealtimeDataList.add(String.valueOf(Upper));
        alarmRealtimeDataList.add(String.valueOf(Client1));
        alarmRealtimeDataList.add(String.valueOf(LCD));
        alarmRealtimeDataList.add(String.valueOf(Wifi));
        alarmRealtimeDataList.add(String.valueOf(BLE));
        alarmRealtimeDataList.add(String.valueOf(APP));
        alarmRealtimeDataList.add(String.valueOf(cbc_CHG));
        alarmRealtimeDataList.add(String.valueOf(EEPstorage));
        alarmRealtimeDataList.add(String.valueOf(HSE));
        alarmRealtimeDataList.add(String.valueOf(LSE));
        alarmRealtimeDataList.add(String.valueOf(FLASH));
        alarmRealtimeDataList.add(String.valueOf(ADC));
        alarmRealtimeDataList.add(String.valueOf(HEAT));
        alarmRealtimeDataList.add(String.valueOf(COOL));
        alarmRealtimeDataList.add(String.valueOf(res5));
        alarmRealtimeDataList.add(String.valueOf(res6));
        alarmRealtimeDataList.add(String.valueOf(cbc_DSG));
        alarmRealtimeDataList.add(String.valueOf(Vcell_0v));
        alarmRealtimeDataList.add(String.valueOf(Vcell_UV));
        alarmRealtimeDataList.add(String.valueOf(Vbat_0V));
        alarmRealtimeDataList.add(String.valueOf(Vbat_UV));
        alarmRealtimeDataList.add(String.valueOf(CHG_0C));
        alarmRealtimeDataList.add(String.valueOf(DSG_0C));
        alarmRealtimeDataList.add(String.valueOf(Cellchg_0T));
        alarmRealtimeDataList.add(String.valueOf(Cellchg_UT));
        alarmRealtimeDataList.add(String.valueOf(Celldsg_0T));
        alarmRealtimeDataList.add(String.valueOf(Celldsg_UT));
        alarmRealtimeDataList.add(String.valueOf(Vdelta_0p));
        alarmRealtimeDataList.add(String.valueOf(res));
        alarmRealtimeDataList.add(String.valueOf(Tmos_OTP));
        alarmRealtimeDataList.add(String.valueOf(SOC_low_p));
        alarmRealtimeDataList.add(String.valueOf(BALANCE));
        // LocalBroadcastManager delivers only to receivers registered with it in this process. The
        // list travels inside a bundle stored under the key bundle.
        Intent intentMonitor = new Intent("com.aashop.homeya.broadcast");
        intentMonitor.putExtra("TYPE", "alarmRealtimeDataList");
        String soc2=String.valueOf(soc);
        String soh2 =String.valueOf(soh);
        String availableCapicity2=String.valueOf(availableCapicity);
        String fullCapicity2 = String.valueOf(fullCapicity);
        String factoryCapicity2 = String.valueOf(factoryCapicity);
        String batteryLoopCount2  = String.valueOf(batteryLoopCount);
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarmRealtimeDataList",alarmRealtimeDataList);
        intentMonitor.putExtra("bundle",bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentMonitor);
        // Eleven battery flags and six hardware values are summed, and any nonzero total turns the
        // indicator red. Res, SOC_low_p, Tmos_OTP and the other alarm bytes appear in the list but
        // do not change the colour.
        int BatteryStatusCount = (Vcell_0v + Vcell_UV + Vbat_0V + Vbat_UV + CHG_0C + DSG_0C + Cellchg_0T + Cellchg_UT + Celldsg_0T + Celldsg_UT + Vdelta_0p);
        int isBatteryStatus = (BatteryStatusCount > 0) ? 1 : 0;
        int HardwareStatusCount = (AFE1 + AFE2 + EEPcommunicate + EEPstorage + cbc_DSG + cbc_CHG);
        int isHardwareStatus = (HardwareStatusCount > 0) ? 1 : 0;
        if ((isHardwareStatus + isBatteryStatus) > 0) {
            imageViewAlarmStatus.setImageResource(R.drawable.red);
            if(getActivity()!=null){
                tvBatteryStatusValue.setText(getActivity().getString(R.string.statusERROR));
                tvBatteryStatusValue.setBackgroundResource(R.drawable.redbutton);
            }
        } else {
            imageViewAlarmStatus.setImageResource(R.drawable.green);
            tvBatteryStatusValue.setBackgroundResource(R.drawable.greenbutton);
            tvBatteryStatusValue.setText(getActivity().getString(R.string.statusOK));
        }
        // The sound follows battery alarms only, not hardware ones, and only when the sound
        // preference is YES. The mute button is made visible at the same time.
        if (isBatteryStatus > 0 && soundStatus.equals("YES")) {
            updateMuteIconStatus();
            mutebutton.setVisibility(View.VISIBLE);
            playSound();
        }
        // getString needs an attached fragment, so the summary text is skipped while detached.
        if(isAdded()){
            textViewAlarmStatus.setText(getString(R.string.hardwareAlarm) + " : " + isHardwareStatus + "  " + getString(R.string.batteryAlarm) + " : " + isBatteryStatus);
        }
    }
    private boolean isSyncConfig = false;
    private boolean isNeedForClearProtectRecord = false;
    /**
     * Swaps the label rows between the 16 MOS-mode names and the 17 relay-mode names. It returns
     * early when detached because getString needs a context. Arrays.asList gives a fixed-size
     * list, which is what the adapter and sendAlarmData receive.
     */
    private void setTopSectionDisplayItems() {
        if(!isAdded()){
            return;
        }
        if (isRelayMode == 0) {
            collectionList = Arrays.asList("SOC", getString(R.string.total_voltage),getString(R.string.current),getString(R.string.Startup),getString(R.string.prefill_MOS), getString(R.string.charge_MOS), getString(R.string.discharge_MOS),
                    getString(R.string.differential_pressure), getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage),getString(R.string.No_of_single_highest_voltage_cell),getString(R.string.No_of_single_lowest_voltage_cell),
                    getString(R.string.Maximum_battery_temperature), getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity));
            mCollectionAdapter.addDevices(collectionList);
        } else {
            collectionList = Arrays.asList("SOC", getString(R.string.total_voltage) ,getString(R.string.current),getString(R.string.Startup),getString(R.string.pre_Relay),
                    getString(R.string.main_Relay), getString(R.string.charge_Relay),getString(R.string.discharge_Relay),getString(R.string.differential_pressure),
                    getString(R.string.Single_section_maximum_voltage), getString(R.string.Single_section_minimum_voltage),getString(R.string.No_of_single_highest_voltage_cell),
                    getString(R.string.No_of_single_lowest_voltage_cell),
                    getString(R.string.Maximum_battery_temperature),getString(R.string.Minimum_battery_temperature), getString(R.string.Residual_capacity), getString(R.string.Full_capacity));
            mCollectionAdapter.addDevices(collectionList);
        }
    }
    //生成一条日志并写入数据库
    private void writeLog() {
        // Builds one text line from the current fields: time, CBC flags, 32 cell voltages, totals,
        // currents, SOC, switches, temperatures and protection flags. Labels come from string
        // resources, so the line follows the app language; this is also why the method stops while
        // detached.
        if(!isAdded()){
            return ;
        }
        // Each cell adds a segment such as " cell 1: 3300mV", so all 32 cells always appear,
        // including zeros before the first 76-byte frame.
        String serialVoltageBuffer = "";
        for(int i= 0;i<32;i++){
            serialVoltageBuffer = serialVoltageBuffer + " cell " + (i+1) + ": " + serialVoltage[i] + "mV";
        }
        String logMessage = getCurtime() + " CBC_chg:" + cbc_CHG+" CBC_dsg:" + cbc_DSG+ " " + serialVoltageBuffer;
        logMessage=logMessage+getString(R.string.total_voltage) + " " + totalPressure + "V ";
        logMessage=logMessage+getString(R.string.chargeCurrent)+currentChg+getString(R.string.dischargeCurrent)+currentDsg+"A ";
        logMessage=logMessage+" SOC:"+soc+ "% "+getString(R.string.Residual_capacity)+":"+availableCapicity+"mAh ";
        logMessage=logMessage+getString(R.string.prefill_MOS)+": "+preMOS+" "+getString(R.string.charge_MOS)+": "+chgMOS+" "+getString(R.string.discharge_MOS)+": "+dsgMOS;
        for(int i=0;i<6;i++)
            logMessage=logMessage+" " + getString(R.string.Temperature_probes) + i +": " + temperatureSensor[i]+"℃";
        logMessage=logMessage+" "+getString(R.string.ambient_temperature)+"1: " + environmentTemperature1+"℃";
        logMessage=logMessage+" "+getString(R.string.ambient_temperature)+"2: " + environmenTemperature2+"℃";
        logMessage=logMessage+" "+getString(R.string.ambient_temperature)+"3: " + environmenTemperature3+"℃";
        logMessage=logMessage+" "+getString(R.string.MOS_the_highest_temperature)+": " + mosHighTemperature+"℃";
        logMessage=logMessage+" "+getString(R.string.The_lowest_temperature_of_MOS)+": " + mosLowTemperature+"℃";
        logMessage = logMessage + " "+getString(R.string.Single_section_overvoltage)+": " + Vcell_0v + " "+getString(R.string.Single_low_pressure)+": " + Vcell_UV +" "+
                getString(R.string.Total_pressure_overvoltage)+": " + Vbat_0V + " "+getString(R.string.Total_pressure_low)+": " + Vbat_UV+ " "+getString(R.string.Charge_overcurrent)+": " + CHG_0C + " "+getString(R.string.Discharge_overcurrent)+": " + DSG_0C +
                " "+getString(R.string.Over_temperature_charging)+": " + Cellchg_0T + " "+getString(R.string.Charging_low_temperature)+": " + Cellchg_UT +" "+getString(R.string.Discharge_over_temperature)+": " + Celldsg_0T +
                " "+getString(R.string.Discharge_low_temperature)+": " + Celldsg_UT+ " "+getString(R.string.Vdelta_0p)+": " + Vdelta_0p+ " "+getString(R.string.Res)+": " + res + " "+getString(R.string.MOS_over_temperature)+": " + Tmos_OTP +
                " "+getString(R.string.SOC_over_low_temperature)+": " + SOC_low_p;
        // The trailing newline ends the line before it is stored in logData.
        String logMessage2 = logMessage + "\n";
        insertLogData(logMessage2);
        Log.e("home", "writelog"+logMessage2);
        return;
    }
    /**
     * Opens or creates bms.db in the app's database folder and makes sure the logData table
     * exists. The parent folder is created first so the open has a directory to put the file in.
     */
    private void initSql() {
        File path = getActivity().getDatabasePath("bms.db").getParentFile();
        if (!path.exists()) {
            path.mkdirs();
        }
        File file = new File(path.getPath() + "/bms.db");
        db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
        // With this column order, _id is index 0 and the message is index 1, which is the column
        // queryLogFileList reads. logTime stores a separately formatted insert time.
        db.execSQL("create table if not exists logData(_id integer primary key autoincrement,logDataItem text ,logTime varchar(30))");
    }
    /**
     * The message and time are passed as bound arguments rather than spliced into the SQL, so
     * quotes or other characters in the text need no escaping.
     */
    private void insertLogData(String logData) {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒");
        String dateString = formatter.format(currentTime);
        Log.e("md","时间sim为： " + dateString);
        String sql = "insert into logData(logDataItem, logTime) values(?,?)";
        Object logData1[] = {logData,dateString};
        Log.e("insert",sql);db.execSQL(sql,logData1);
    }
    /**
     * Removes every row of logData. It runs when a CLEARLOG request arrives.
     */
    private void delete(){
        String sqlDelect = "delete from logData";
        Log.e("delete",sqlDelect);db.execSQL(sqlDelect);
    }
    /**
     * Reads at most the first 500 rows and sends their message column to local receivers as a
     * RETURNLOGDATA broadcast. An empty table sends an empty list.
     */
    public void queryLogFileList(){
        logListArray = new ArrayList<String>();
        String sqlQuery = "select * from logData limit 500 OFFSET 0 ";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        Log.e("查询","开始查询");
        if (cursor.moveToFirst()) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                int id = cursor.getInt(0);
                String record = cursor.getString(1);
                logListArray.add(record);
            }
        }
        cursor.close();
        Intent intentMonitor = new Intent("com.aashop.homeya.broadcast");
        intentMonitor.putExtra("TYPE", "RETURNLOGDATA");
        String soc2=String.valueOf(soc);
        String soh2 =String.valueOf(soh);
        String availableCapicity2=String.valueOf(availableCapicity);
        String fullCapicity2 = String.valueOf(fullCapicity);
        String factoryCapicity2 = String.valueOf(factoryCapicity);
        String batteryLoopCount2  = String.valueOf(batteryLoopCount);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) logListArray);
        intentMonitor.putExtra("bundle",bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentMonitor);
    }
    /**
     * Row taps on the top list are only logged.
     */
    class ItemClick implements myCollectionAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            Log.e("home", "click");
        }
    }
    /**
     * Formats with at most two decimals and no trailing zeros: 12.5 stays 12.5 and 3.0 becomes 3.
     * 0.125 rounds to 0.12 under DecimalFormat's default half-even rounding.
     */
    private String decFormat(float value) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String currentStrategy = decimalFormat.format(value);
        return currentStrategy;
    }
    /**
     * Routes broadcasts from the BLE side by TYPE. Data replies go to updateUI, and connection
     * changes update the online text, device title and name. On CONNECTED, sendCount becomes -1 so
     * the first good reply resets both counters in updateUI.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getStringExtra("TYPE");
                if (type.equals("DID_UPDATE_DATA")) {
                    String readBuffer = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + readBuffer);
                    updateUI(readBuffer);
                }
                if (type.equals("STATUS_RENAME")) {
                    Toast.makeText(context, "服务未找到", Toast.LENGTH_SHORT).show();
                }
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    if (status.equals("CONNECTED")) {
                        String deviceName = intent.getStringExtra("NAME");
                        Log.e("ble","device connected");
                        if(isAdded()){
                            detailTextview.setText(getString(R.string.online));
                        }
                        tv_re_name.setText(myApplication.bleName);
                        isConnected = true;
                        mActivity.sendCount = -1;
                        mActivity.receieveCount = 0;
                        if (deviceName != null && isAdded()) {
                            titleTextview.setText(deviceName);
                        }
                    }
                    if (status.equals("DISCONNECT")) {
                        Log.e("ble","device disconnected");
                        isConnected = false;
                        tv_re_name.setText("");
                        myApplication.devName="";
                        if(isAdded()){
                            detailTextview.setText(getString(R.string.offline));
                            titleTextview.setText(getString(R.string.Config_device));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the alarm sound unless it is muted, already playing, or the player is missing.
     * isPlayerplaying stays true until the completion or error path clears it.
     */
    private void playSound(){
        if(isMute){
            return ;
        }
        if(isPlayerplaying){
            return;
        }
        if(player==null){
            return;
        }else{
            isPlayerplaying=true;
            Log.e("home","play sound start");
            player.start();
        }
    }
    /**
     * Preparation runs asynchronously, so the player becomes ready some time after onCreateView
     * has returned.
     */
    private void asyncPrepare(){
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
    }
    /**
     * Shows the audio icon when sound is on and the mute icon when muted. The method skips while
     * detached because getResources needs a context.
     */
    private void updateMuteIconStatus(){
        if(!isAdded()){
            return;
        }
        if(!isMute){
            mutebutton.setBackground(getResources().getDrawable(R.drawable.audio));
        }else{
            mutebutton.setBackground(getResources().getDrawable(R.drawable.mute));
        }
    }
    /**
     * Returns the current time as yyyy-MM-dd HH:mm:ss. This is the timestamp at the start of each
     * log line.
     */
    private String getCurtime(){
        Date currentTime = new Date();
        String strTime = currentTime.toLocaleString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nTime = sdf.format(currentTime);
        return nTime;
    }
    /**
     * Handles requests from other screens by TYPE. SOC, ALARM, LOG and PROTECTION answer with
     * broadcasts, and CLEARLOG deletes every log row. CLEARPROTECTION arms a one-shot write for
     * the next unpaused tick, and SYNC_CONFIG_START and SYNC_CONFIG_END pause and resume polling.
     */
    private  class HomeMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("TYPE");
                Log.e("intent","intent:"+action);
                if (action.equals("SOC")) {
                    sendSocData();
                }
                if (action.equals("ALARM")) {
                    sendAlarmData();
                }
                if (action.equals("LOG")){
                    queryLogFileList();
                }
                if (action.equals("PROTECTION")){
                    sendProtectionData();
                }
                if (action.equals("CLEARLOG")){
                    delete();
                }
                if (action.equals("CLEARPROTECTION")){
                    isNeedForClearProtectRecord = true;
                }
                if(action.equals("SYNC_CONFIG_START")){
                    isSyncConfig = true;
                }
                if(action.equals("SYNC_CONFIG_END")){
                    isSyncConfig = false;
                }
            }
        }
    }
    /**
     * Sends six strings in a fixed order: SOC, SOH, remaining capacity, full capacity, design
     * capacity and cycle count. setPackage keeps this ordinary broadcast inside this app's
     * package.
     */
    private void sendSocData() {
        Intent intentMonitor = new Intent("com.aashop.homeya.broadcast");
        intentMonitor.putExtra("TYPE", "SOC_DATA");
        String soc2=String.valueOf(soc);
        String soh2 =String.valueOf(soh);
        String availableCapicity2=String.valueOf(availableCapicity);
        String fullCapicity2 = String.valueOf(fullCapicity);
        String factoryCapicity2 = String.valueOf(factoryCapicity);
        String batteryLoopCount2  = String.valueOf(batteryLoopCount);
        String[] data = new String[]{soc2, soh2,availableCapicity2,fullCapicity2,factoryCapicity2,batteryLoopCount2};
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) Arrays.asList(data));
        intentMonitor.putExtra("bundle",bundle);
        intentMonitor.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intentMonitor);
    }
    /**
     * Sends collectionList, the current label list of the top section, under the GET_ARARM type
     * and limited to this app's package.
     */
    private void sendAlarmData() {
        Intent intentMonitor = new Intent("com.aashop.homeya.broadcast");
        intentMonitor.putExtra("TYPE", "GET_ARARM");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intentMonitor.putExtra("bundle",bundle);
        intentMonitor.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intentMonitor);
    }
    /**
     * Sends the twelve transposed protection values from the last 42-byte frame. The list is empty
     * if no such frame has arrived yet.
     */
    private void sendProtectionData() {
        Intent intentMonitor = new Intent("com.aashop.homeya.broadcast");
        intentMonitor.putExtra("TYPE", "GET_PROTECTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) protectionArray);
        intentMonitor.putExtra("bundle",bundle);
        intentMonitor.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(intentMonitor);
    }
    /**
     * The pivot is set from the measured size on every call, so the pointer turns about its
     * centre. Positive angles turn clockwise.
     */
    private void displaySoc(int srcAngle){
        pointImageview.setPivotX(pointImageview.getWidth()/2); // 设置图片围绕钟心
        pointImageview.setPivotY(pointImageview.getHeight()/2);
        pointImageview.setRotation(srcAngle); // 顺时针旋转，left to right
        tvSoc.setText(soc+"%");
    }
    /**
     * Copies the latest fields into the summary tiles. Fahrenheit is derived from the highest
     * battery temperature: 25.0 °C gives 25 * 1.8 + 32 = 77 ℉. A switch icon shows on when its MOS
     * or relay bit is set, and the main relay turns both on.
     */
    private void refreshNewUI(){
        tv_number_cycles.setText(""+batteryLoopCount);
        DecimalFormat decimalFormat=new DecimalFormat("#.##");
        String current2=decimalFormat.format(current);
        tvCurrentValue.setText(current2+"A");
        String totalPressure2=decimalFormat.format(totalPressure);
        tvVoltageValue.setText(totalPressure2+"V");
        tvTemperature.setText(batteryHighTemperature + "℃");
        tvTemperatureF.setText(decFormat(batteryHighTemperature * 1.8f + 32) + "℉");
        tvDiffValue.setText(differentialPressure+"mV");
        tvVoltageRangeValue.setText(Vcellmin+"mV"+"~" + VcellMax + "mV");
        if((chgMOS ==1)|(chgRelay==1)|(mainRelay==1)){
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
        }else{
            ivChargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
        }
        if((dsgMOS ==1)|(dsgRelay==1)|(mainRelay==1)){
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchon));
        }else{
            ivDischargeSwitch.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.switchoff));
        }
        tvAvailableBatteryValue.setText(availableCapicity+"mAh");
    }
    /**
     * Sends the name typed in MyDialog to the BLE side as a NAME request, then closes the dialog.
     * The toast asks the user to reconnect after the change.
     */
    public  void dialog(){
        MyDialog dialog=new MyDialog(getActivity(), R.style.MyDialog);
        dialog.setYesOnclickListener(new MyDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "NAME");
                intent.putExtra("name",dialog.getMessage());
                if(getActivity()!=null){
                    getActivity().sendBroadcast(intent);
                }
                dialog.dismiss();
                Toast.makeText(mActivity, "更改后,请重新连接!", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setNoOnclickListener(new MyDialog.onNoOnclickListener() {
            @Override
            public void onNoOnclick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
