/*
 * The screen starts from intent extras: the available, full and factory capacities as ints and the
 * loop count as a float, with SOC and SOH shown as 0 until Home replies. A Handler runnable
 * re-posts itself, sending a SOC broadcast to com.handstart.home on each run. Replies come back on
 * com.aashop.homeya.broadcast through a receiver registered as not exported, and each SOC_DATA
 * list overwrites all six rows. onDestroy stops both the polling and the receiver.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.socAdapter;
import cn.com.evvarix.handerstarbms.R;

import java.util.Arrays;
import java.util.List;

/**
 * SOC detail: the SOC, the SOH, the capacities and the cycle count. It shows what Home handed over
 * at once, then asks Home every 2 s and shows each SOC_DATA answer.
 */
public class socActivity extends AppCompatActivity {

    private socAdapter mSocadapter;
    private SocMsgReceiver PReceiever;
    private final Handler mHandler = new Handler();
    /**
     * There is one unit per row, in the order that showValues expects, and the array's length
     * fixes how many rows are written: six.
     */
    private final String[] units = {"%", "%", "mAh", "mAh", "mAh", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soc);

        ((TextView) findViewById(R.id.TextviewTitle)).setText(getString(R.string.soc_detail));
        findViewById(R.id.buttonExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView socRecyclerView = findViewById(R.id.recycleSoc);
        socRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The labels are added and clearData is called, and then the starting values are set, all
        // before the adapter is attached to the list.
        mSocadapter = new socAdapter(null, null, this);
        mSocadapter.addDevices(Arrays.asList("SOC", "SOH", getString(R.string.Residual_capacity),
                getString(R.string.Full_capacity), getString(R.string.Design_capacity), getString(R.string.Cycle_count)));
        mSocadapter.clearData();
        Intent intent = getIntent();
        // Missing extras show as 0. The cycle count is read as a float, so a missing one shows 0.0
        // and 12 shows 12.0.
        showValues(Arrays.asList("0", "0", String.valueOf(intent.getIntExtra("availableCapicity", 0)),
                String.valueOf(intent.getIntExtra("fullCapicity", 0)), String.valueOf(intent.getIntExtra("factoryCapicity", 0)),
                String.valueOf(intent.getFloatExtra("batteryLoopCount", 0))));
        socRecyclerView.setAdapter(mSocadapter);

        PReceiever = new SocMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aashop.homeya.broadcast");
        registerReceiver(PReceiever, filter, RECEIVER_NOT_EXPORTED);

        // Asks Home for fresh values after 100 ms, then every 2000 ms until the screen closes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.handstart.home");
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "SOC");
                sendBroadcast(intent);
                // Re-posting this same runnable is what makes the poll repeat, and
                // removeCallbacksAndMessages(null) in onDestroy is the only call that stops it.
                mHandler.postDelayed(this, 2000);
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        // Removing every callback stops the polling runnable, which would otherwise keep
        // re-posting itself and sending after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(PReceiever);
        super.onDestroy();
    }

    /**
     * values: SOC, SOH, remaining, full and design capacity, cycle count, in that order.
     */
    private void showValues(List<String> values) {
        for (int i = 0; i < units.length; i++) {
            // values needs at least six entries, since each index from 0 to 5 is read, and entries
            // past the sixth are not shown. For example "80" at index 0 shows as "80%", and the
            // cycle count gets an empty unit.
            mSocadapter.setColValue(i, values.get(i) + units[i]);
        }
        mSocadapter.notifyDataSetChanged();
    }

    private class SocMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"SOC_DATA".equals(intent.getStringExtra("TYPE")))
                return;
            Bundle bundle = intent.getBundleExtra("bundle");
            // Only a List payload is shown, and it must hold at least six strings; any other
            // payload is ignored.
            if (bundle != null && bundle.getSerializable("data") instanceof List) {
                showValues((List<String>) bundle.getSerializable("data"));
            }
        }
    }
}
