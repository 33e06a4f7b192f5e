/*
 * The screen talks to Home only by broadcast. It sends LOG once on opening and CLEARLOG from the
 * clear button, each as the TYPE extra of a package-scoped com.handstart.home broadcast, and shows
 * a RETURNLOGDATA reply arriving on com.aashop.homeya.broadcast. It listens only through
 * LocalBroadcastManager, so a reply reaches it only when sent that way, and only between onCreate
 * and onDestroy.
 */
package cn.com.evvarix.handerstarbms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.com.evvarix.handerstarbms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The data log that Home keeps in bms.db: asked for once when the screen opens, one row an entry.
 * The clear button has Home empty the log.
 */
public class logActivity extends AppCompatActivity {

    private ArrayAdapter<String> mLogAdapter;
    private LogMsgReceiver PReceiever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        ((TextView) findViewById(R.id.TextviewTitle)).setText(getString(R.string.ViewLog));
        findViewById(R.id.buttonExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter starts over an empty list, and rows appear only when a reply arrives.
        mLogAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.listLog)).setAdapter(mLogAdapter);
        findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToHome("CLEARLOG");
                // The rows are emptied at once, without waiting for Home to answer the clear.
                mLogAdapter.clear();
            }
        });

        // The receiver is registered before LOG goes out, so a reply that comes straight back is
        // already caught.
        PReceiever = new LogMsgReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(PReceiever, new IntentFilter("com.aashop.homeya.broadcast"));
        sendToHome("LOG");
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PReceiever);
        super.onDestroy();
    }

    private void sendToHome(String type) {
        Intent intent = new Intent("com.handstart.home");
        intent.setPackage(getPackageName());
        intent.putExtra("TYPE", type);
        sendBroadcast(intent);
    }

    private class LogMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"RETURNLOGDATA".equals(intent.getStringExtra("TYPE")))
                return;
            Bundle bundle = intent.getBundleExtra("bundle");
            // A reply without a bundle, or whose data is not a List, leaves the rows as they are;
            // a valid one replaces all rows rather than adding to them.
            if (bundle != null && bundle.getSerializable("data") instanceof List) {
                mLogAdapter.clear();
                mLogAdapter.addAll((List<String>) bundle.getSerializable("data"));
            }
        }
    }
}
