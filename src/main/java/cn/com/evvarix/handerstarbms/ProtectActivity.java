/*
 * Shows battery protection records in a list, which it fills by polling over broadcasts. onCreate
 * sets the texts from resources and gives a thirdProtectionAdapter an empty list. It registers a
 * non-exported receiver and starts a repeating main-thread request that sends TYPE PROTECTION to
 * this app's own package. Replies come back as GET_PROTECTION broadcasts whose bundle holds a
 * list, which is handed to the adapter. The reset button sends CLEARPROTECTION the same way, and
 * onDestroy unregisters the receiver.
 */
package cn.com.evvarix.handerstarbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.thirdProtectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProtectActivity extends AppCompatActivity  {

    private RecyclerView AlarmRecyclerView;
    private thirdProtectionAdapter mSocadapter;
    private Button exitButton;
    private ProtectMsgReceiver PReceiever;

    private List<String> protectionList;

    private TextView titleTextview;
    private TextView firstProtectionTextview;
    private TextView secondProtectionTextview;
    private TextView thirdProtectionTextview;

    private Button clearButton;

    private int fullCapicity;//满电容量
    private int availableCapicity;//可用容量
    private int factoryCapicity;//标称容量
    private int batteryLoopCount;//电池循环次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect);

        clearButton =  (Button) findViewById(R.id.buttonReset);
        clearButton.setText(getString(R.string.resetProtection));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清除保护记录（复位保护记录）
                Intent intent = new Intent("com.handstart.home");
                // Limits delivery to receivers inside this app's package.
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "CLEARPROTECTION");
                sendBroadcast(intent);
            }
        });

        titleTextview = (TextView) findViewById(R.id.TextviewTitle);
        titleTextview.setText(getString(R.string.ProtectionRecord));

        firstProtectionTextview = (TextView) findViewById(R.id.textViewFirstProtectionTextview);
        secondProtectionTextview = (TextView) findViewById(R.id.textViewSecondProtectionTextview);
        thirdProtectionTextview = (TextView) findViewById(R.id.textViewThirdProtectionTextview);
        firstProtectionTextview.setText(getString(R.string.firstProtection));
        secondProtectionTextview.setText(getString(R.string.secondProtection));
        thirdProtectionTextview.setText(getString(R.string.thirdProtection));

        exitButton = (Button) findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        protectionList = new ArrayList<>();

        AlarmRecyclerView = findViewById(R.id.recycleProtectInfo);
        AlarmRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mSocadapter = new thirdProtectionAdapter(protectionList, null, this);
        AlarmRecyclerView.setAdapter(mSocadapter);
        mSocadapter.addDevices(protectionList);
        mSocadapter.clearData();

        //BroadCaseReceiver
        PReceiever = new ProtectMsgReceiver();
        IntentFilter tdynamicFilter = new IntentFilter();
        tdynamicFilter.addAction("com.aashop.homeya.broadcast");
        // Registered before polling starts, so the reply to the first request at 100 ms has a
        // listener. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        registerReceiver(PReceiever, tdynamicFilter,RECEIVER_NOT_EXPORTED);

        final Handler mHandler = new Handler();
        // Polls for protection records. The first request goes out after 100 ms, and each run
        // reposts itself for another 2000 ms, until the activity is destroyed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // By this point onDestroy has unregistered the receiver, so stopping here avoids
                // requests whose replies nobody hears. It also ends the self-reposting chain.
                if (isDestroyed()) return;
                Intent intent = new Intent("com.handstart.home");
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "PROTECTION");
                sendBroadcast(intent);
                //每2秒执行一次runnable.
                mHandler.postDelayed(this, 2000);
            }
        }, 100);

    }
    @Override
    public void onDestroy(){
        // Must pair with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(PReceiever);
        super.onDestroy();
    }

    private class ProtectMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String typeString = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + typeString);
                // The constant goes first, so a broadcast without a TYPE extra is ignored rather
                // than dereferenced.
                if(!"GET_PROTECTION".equals(typeString))
                    return;
                //得到保护列表
                Bundle bundle = intent.getBundleExtra("bundle");
                if (bundle == null)
                    return;
                Object data = bundle.getSerializable("data");
                // Rejects both a missing entry and a non-List value. The element type is not
                // checked, so the cast below is unchecked.
                if (!(data instanceof List))
                    return;
                List<String> protectList = (List<String>) data;
                //要求显示
                mSocadapter.addDevices(protectList);
                mSocadapter.notifyDataSetChanged();
            }
        }
    }
}
