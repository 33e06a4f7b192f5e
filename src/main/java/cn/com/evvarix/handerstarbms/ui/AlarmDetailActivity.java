/*
 * Shows BMS alarm states in one list with two tabs: 22 hardware-fault labels and 15
 * battery-protection labels, both fed into the same adapter. The status texts come first from the
 * "alarmRealtimeDataList" extra of the launching Intent. After that they come from local
 * broadcasts with action "com.aashop.homeya.broadcast" and TYPE "alarmRealtimeDataList". Each text
 * i is passed to the adapter's setColValue(i, text). Switching tabs swaps only the label list
 * through addDevices; the values are not sent again. The adapter opens in brief mode, and the
 * tenth item click turns brief mode off.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.alarmAdapter;
import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmDetailActivity extends AppCompatActivity {

    private RecyclerView AlarmRecyclerView;
    private Button exitButton,hardwareButton,batteryButton;
    private View hardwareInentify,batteryIdentify;
    private alarmAdapter mAlarmadapter;
    private List<String> alarmList, batteryInfoList;
    private TextView tvTitle, tvHardwaremessage, tvBatteryInfo;
    private BLEMsgReceiver PReceiever;
    private ArrayList<String> alarmRealtimeDataList;//存放实时数据及告警信息
    private boolean isBriefMode = false;

    /**
     * Counts item clicks for the whole life of the activity and is never reset, so every click
     * from the tenth onward calls setBriefmode(false) again.
     */
    private int clickCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_detail);

        tvTitle = (TextView) findViewById(R.id.TextviewTitle);
        tvTitle.setText(getString(R.string.warningMessage));

        tvHardwaremessage = (TextView) findViewById(R.id.textViewHardwareerror);
        tvHardwaremessage.setText(getString(R.string.hardwareAlarm));
        tvBatteryInfo = (TextView) findViewById(R.id.textViewBatteryProtect);
        tvBatteryInfo.setText(getString(R.string.batteryAlarm));



        // The launching Intent must carry extras that include the "alarmRealtimeDataList" string
        // list, because the loop below iterates that list straight away.
        Intent intent = getIntent();
        Bundle bundle=intent.getExtras();
        alarmRealtimeDataList = bundle.getStringArrayList("alarmRealtimeDataList");

        // Row labels for the hardware tab, in display order: 22 entries.
        alarmList = Arrays.asList(getString(R.string.ComError_AFE1),
                getString(R.string.ComError_AFE2),
                getString(R.string.ComError_Can),
                getString(R.string.ComError_E2P),
                getString(R.string.ComError_SPI),
                getString(R.string.ComError_Upper),
                getString(R.string.ComError_Client1),
                getString(R.string.ComError_Screen),
                getString(R.string.ComError_Wifi),
                getString(R.string.bluetoothdevice),
                getString(R.string.ComError_App),
                getString(R.string.short_circuit),
                getString(R.string.Error_StoreE2P),
                getString(R.string.Error_HSE),
                getString(R.string.Error_LSE),
                getString(R.string.Error_Flash),
                getString(R.string.Error_ADC),
                getString(R.string.Heating),
                getString(R.string.condensation),
                getString(R.string.Res5),
                getString(R.string.Res6),
                getString(R.string.Error_CBC_DSG));

        // Labels for the battery tab: 15 entries, so this tab shows fewer rows through the same
        // adapter.
        batteryInfoList = Arrays.asList(getString(R.string.Single_section_overvoltage),
                getString(R.string.Single_low_pressure),
                getString(R.string.Total_pressure_overvoltage),
                getString(R.string.Total_pressure_low),
                getString(R.string.Charge_overcurrent),
                getString(R.string.Discharge_overcurrent),
                getString(R.string.Over_temperature_charging),
                getString(R.string.Charging_low_temperature),
                getString(R.string.Discharge_over_temperature),
                getString(R.string.Discharge_low_temperature),
                getString(R.string.Vdelta_0p),
                getString(R.string.Res),
                getString(R.string.MOS_over_temperature),
                getString(R.string.SOC_over_low_temperature),
                getString(R.string.Equilibrium)
                        );



        AlarmRecyclerView = findViewById(R.id.recycleProtectInfo);
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The hardware labels go into the constructor and again through addDevices, which makes
        // the hardware tab the first one shown. clearData then runs before the values are filled
        // in below.
        mAlarmadapter = new alarmAdapter(alarmList,null,this);
        AlarmRecyclerView.setAdapter(mAlarmadapter);
        mAlarmadapter.addDevices(alarmList);
        mAlarmadapter.clearData();
        mAlarmadapter.setOnItemClickListener(new alarmAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Any row counts, whatever its position.
                clickCount++;
                if (clickCount >= 10) {
                    // 点击十次关闭简洁模式
                    mAlarmadapter.setBriefmode(false);
                    mAlarmadapter.notifyDataSetChanged();
                }
            }
        });
        // 打开简洁模式
        mAlarmadapter.setBriefmode(true);
        // Copies each received text to the adapter by its index. A single notifyDataSetChanged
        // after the loop redraws all rows at once.
        for (int i = 0; i < alarmRealtimeDataList.size(); i++) {
            String text = alarmRealtimeDataList.get(i);
            mAlarmadapter.setColValue(i,text);
        }
        mAlarmadapter.notifyDataSetChanged();


        hardwareInentify = findViewById(R.id.inditifyViewHardware);
        batteryIdentify = findViewById(R.id.inditifyViewBattery);
        // The hardware tab starts as the selected one, so only its indicator is visible.
        batteryIdentify.setVisibility(View.INVISIBLE);
        hardwareButton = findViewById(R.id.buttonHardwareError);
        hardwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击硬件故障显示硬件告警列表，界面标识显示到硬件故障
                hardwareInentify.setVisibility(View.VISIBLE);
                batteryIdentify.setVisibility(View.INVISIBLE);
                // Only the label list changes here; the values set earlier through setColValue are
                // not applied again.
                mAlarmadapter.addDevices(alarmList);
                mAlarmadapter.notifyDataSetChanged();
            }
        });
        exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        batteryButton = findViewById(R.id.buttonBatteryError);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击电池保护显示电池告警列表，界面标识显示到电池保护
                hardwareInentify.setVisibility(View.INVISIBLE);
                batteryIdentify.setVisibility(View.VISIBLE);
                mAlarmadapter.addDevices(batteryInfoList);
                mAlarmadapter.notifyDataSetChanged();
            }
        });

        // LocalBroadcastManager delivers only broadcasts sent through it inside this process. This
        // differs from the system registerReceiver used by the other screens.
        PReceiever = new BLEMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aashop.homeya.broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(PReceiever, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering here means later alarm broadcasts no longer update the adapter of a
        // finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PReceiever);
        super.onDestroy();
    }




    /**
     * Updates the alarm values while the screen is open.
     */
    private class BLEMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String str = intent.getStringExtra("TYPE");
                Log.e("intent","intent:"+str);

                // Only TYPE "alarmRealtimeDataList" is handled. Here the list arrives as a
                // Serializable inside a nested Bundle extra named "bundle", not as a string-list
                // extra the way the launching Intent carries it.
                if (str.equals("alarmRealtimeDataList")) {
                    Bundle bundle= intent.getBundleExtra("bundle");
                    alarmRealtimeDataList = (ArrayList<String>) bundle.getSerializable("alarmRealtimeDataList");
                    // Replaces the stored list, then applies each text by index, in the same way
                    // onCreate does.
                    for (int i = 0; i < alarmRealtimeDataList.size(); i++) {
                        String text = alarmRealtimeDataList.get(i);
                        mAlarmadapter.setColValue(i,text);
                    }
                    mAlarmadapter.notifyDataSetChanged();
                }
            }
        }
    }



}
