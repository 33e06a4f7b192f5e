/*
 * Lists BLE devices and lets the user pick one to connect to. It talks to the BLE side only
 * through broadcasts. It sends action "com.handerstarBMS.BLE", limited to this package, with TYPE
 * STARTSCAN one second after creation and TYPE CONNECT plus a MAC address when an item is clicked.
 * It receives "com.handerstarBMS.DATA" with TYPE DEVICE_LIST or CONNECT_STATUS_CHANGED. Each
 * DEVICE_LIST broadcast replaces deviceList completely, and click positions index into that list.
 * A CONNECTED status closes the screen; DISCONNECT hides the spinner and shows a toast.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.deviceAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleDevice;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;

import java.util.List;

public class DeviceListActivity extends AppCompatActivity {

    private Button exitButton;
    private TextView titleTextview;
    private RecyclerView recyclerView;
    private deviceAdapter mDeviceAdapter;
    /**
     * Null until the first DEVICE_LIST broadcast arrives.
     */
    private List<BleDevice> deviceList;
    private DATAMsgReceiver BLEReceiever;
    ProgressBar progressbar;

    /**
     * A message with what == 1 asks the BLE side to start scanning.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //发广播
                Intent Intent = new Intent("com.handerstarBMS.BLE");
                // setPackage restricts delivery to receivers inside this app.
                Intent.setPackage(getPackageName());
                Intent.putExtra("TYPE", "STARTSCAN");
                sendBroadcast(Intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        exitButton = (Button) this.findViewById(R.id.buttonExit);
        titleTextview = (TextView) findViewById(R.id.TextviewTitle);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        titleTextview.setText(getString(R.string.bluetoothdevice));

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        recyclerView = findViewById(R.id.recycleDevicelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // deviceList is still null at this point; rows arrive later through addDevices. ItemClick
        // does nothing, and clicks are handled by the listener set next.
        mDeviceAdapter = new deviceAdapter(deviceList, new ItemClick(), this);//点击事件
        recyclerView.setAdapter(mDeviceAdapter);
        mDeviceAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                //广播发现点击了第几个设备
                progressbar.setVisibility(View.VISIBLE);
                Intent Intent = new Intent("com.handerstarBMS.BLE");
                Intent.setPackage(getPackageName());
                Intent.putExtra("TYPE", "CONNECT");
                //静态变量记录下连接上的MAC
                myApplication.bleMac = deviceList.get(position).getDeviceAddress();
                myApplication.bleName = deviceList.get(position).getDeviceName();
                Intent.putExtra("mac", deviceList.get(position).getDeviceAddress());
                sendBroadcast(Intent);

            }

        });

        BLEReceiever = new DATAMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app.
        registerReceiver(BLEReceiever, filter,Context.RECEIVER_NOT_EXPORTED);
        // The scan starts one second after the screen is created.
        handler.sendEmptyMessageDelayed(1, 1000);

    }


    @Override
    public void onDestroy() {
        unregisterReceiver(BLEReceiever);
        // Drops the pending scan message if the screen closes within that first second.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class ItemClick implements deviceAdapter.OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View v,int position) {
        }
    }



    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                String str = intent.getStringExtra("TYPE");
                if (str.equals("DEVICE_LIST")) {
                    // Replaces the whole list; later clicks index into this new list.
                    deviceList = (List<BleDevice>) intent.getSerializableExtra("DEVICE_LIST");
                    mDeviceAdapter.addDevices(deviceList);
                    mDeviceAdapter.notifyDataSetChanged();
                }
                if (str.equals("CONNECT_STATUS_CHANGED")) {
                    String STATUS = intent.getStringExtra("STATUS");
                    // Once connected, the list screen closes itself.
                    if (STATUS.equals("CONNECTED")) {
                        finish();

                    }
                    if (STATUS.equals("DISCONNECT")) {
                        // Hides the spinner so the user can pick a device again.
                        progressbar.setVisibility(View.INVISIBLE);
                        Toast.makeText(DeviceListActivity.this,"连接失败，请重试！",Toast.LENGTH_SHORT).show();
                    }
                }


            }
        }
    }
}
