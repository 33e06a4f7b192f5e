/*
 * Lets the user pick a Bluetooth device: onCreate turns Bluetooth on and starts a BleManager scan,
 * and each scanned device whose name contains "BT" is appended to the list the adapter shows.
 * Tapping a row copies that device's MAC and name into static fields of myApplication and closes
 * the screen, and onDestroy stops the scan.
 */
package cn.com.evvarix.handerstarbms.upgrad;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.DevicesAdapter;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.myApplication;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private DevicesAdapter mDeviceAdapter;

    /**
     * The adapter shares this list by reference: scan results are added here and
     * notifyDataSetChanged redraws, so a tapped index points straight back into this list.
     */
    List<BleDevice> bleList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_device);

        recyclerView = (RecyclerView)findViewById(R.id.recycleDevicelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDeviceAdapter = new DevicesAdapter(bleList);

        recyclerView.setAdapter(mDeviceAdapter);
        BleManager.getInstance().enableBluetooth();
        initData();
        findViewById(R.id.buttonExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDeviceAdapter.setOnItemClickListener(new DevicesAdapter.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                myApplication.bleMac = bleList.get(index).getMac();
                myApplication.bleName = bleList.get(index).getName();
                finish();
            }
        });

    }

    /**
     * Cancels the scan and destroys the BleManager. The scan starts only in onCreate, so it runs
     * until the list is closed, also while the screen is away for a while.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().destroy();
    }

    private void initData() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onScanning(BleDevice result) {
                // A result is kept only when its name, its underlying device and that device's own
                // name are all non-null and either name contains "BT"; the match is
                // case-sensitive, so "bt" is skipped.
                if (result.getName() != null){
                    if (result.getDevice() == null){

                    }
                    else{
                        if (result.getDevice().getName() == null){}else {
                            if (result.getName().contains("BT") || result.getDevice().getName().contains("BT")){
                                // Results are appended without checking for an existing entry with
                                // the same address.
                                bleList.add(result);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });
    }
}
