/*
 * Hosts the app's two-page main screen and talks to BleService through Messengers. onCreate fixes
 * the UI language from a stored preference and stores the Bluetooth status as disconnected. It
 * then links a ViewPager to the bottom navigation bar so each follows the other, and asks for
 * Bluetooth to be switched on. onStart binds the service. Once bound, the activity registers its
 * own Messenger, so service messages reach IncomingHandler, which updates isConnected, the stored
 * BluetoothStatus string and the static device list. onDestroy unregisters that Messenger and
 * unbinds.
 */
package cn.com.evvarix.handerstarbms;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cn.com.evvarix.handerstarbms.Adapter.MyFragmentPagerAdapter;
import cn.com.evvarix.handerstarbms.Bluetooth.BleDevice;
import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.home.HomeFragment;
import cn.com.evvarix.handerstarbms.ui.notifications.NotificationsFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener{
    public int sendCount;
    public int receieveCount;
    /**
     * Starts false. It is set true when the service reports the CONNECTED state and false on
     * MSG_DEVICE_DISCONNECTED.
     */
    public boolean isConnected;
    public static final String KEY_CHOOSE_DEVICE ="KEY_CHOOSE_DEVICE";
    public static final String KEY_ALARM_MODE ="KEY_ALARM_MODE";
    public static final String KEY_RING_NUM="KEY_RING_NUM";

    //底部导航栏
    private BottomNavigationView navView;

    //viewpager
    private ViewPager vPager;
    private List<String> mPermissionList = new ArrayList<>();
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    //页卡内容
    private FragmentManager manager;
    private FragmentTransaction tran;
    private HomeFragment home;
    private NotificationsFragment notifi;
    private Button testButton;

    /**
     * Static, which lets the static IncomingHandler replace it directly. init() resets it to an
     * empty list on every onCreate, and MSG_DEVICE_FOUND swaps in the list the service sends.
     */
    private static ArrayList<BleDevice> mAllDevices = null;


    private MyFragmentPagerAdapter adapter;
    /**
     * Page indices that both the navigation listener and onPageSelected use to map pager pages to
     * menu entries.
     */
    public static final int PAGE_ONE = 0;
    public static final int PAGE_TWO = 1;
    View view0,view1;

    //蓝牙相关处理
    private final int ENABLE_BT = 1;
    /**
     * Null until onServiceConnected. It goes back to null when registration fails or the service
     * disconnects, and each send below checks it first.
     */
    private Messenger mService = null;
    private Intent mServiceIntent;
    /**
     * Starts as UNKNOWN and is changed only by stateChanged, from the ordinal the service sends.
     */
    private BleService.State mState = BleService.State.UNKNOWN;
    private HomeMsgReceiver HomeReceiever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        // A stored "cn" selects Simplified Chinese and any other value selects English. On the
        // first launch the choice is made from the phone's language, stored and used at once.
        String lang = PrefUtils.getString("language","",this);
        if (lang.length() == 0) {
            //没有记录使用哪种语言	，首次进入
            if (configuration.locale.getLanguage().startsWith("en")){
                PrefUtils.putString("language", "en", this);
            }else {
                PrefUtils.putString("language", "cn", this);
            }
            lang = PrefUtils.getString("language", "", this);
        }

        if(lang.equals("cn")){
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }else {
            configuration.locale = Locale.ENGLISH;
        }


        //状态标记当前没有连接
        PrefUtils.putString("BluetoothStatus", "disconnected", this);

        // Applies the chosen locale to this activity's resources. It runs after setContentView, so
        // text already inflated keeps its earlier language; updateBottomMenu, called from init,
        // reloads the two menu titles afterwards.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        vPager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        vPager.setAdapter(adapter);

        // Keeps up to two pages on each side of the current one alive rather than destroying their
        // views.
        vPager.setOffscreenPageLimit(2);
        vPager.setCurrentItem(0);
        // Together with the navigation listener below, this keeps pager and menu in step: a swipe
        // selects the menu item, and a tap moves the pager. Setting the item that is already
        // current does not fire onPageSelected again, so the two do not loop.
        vPager.addOnPageChangeListener(this);

        navView = findViewById(R.id.nav_view);

        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        vPager.setCurrentItem(PAGE_ONE);
                        break;
                    case R.id.navigation_notifications:
                        vPager.setCurrentItem(PAGE_TWO);
                        break;
                }
                // Returning true shows the tapped item as selected, even for an id outside the two
                // cases.
                return true;
            }
        });

        // Sets only the light-status-bar flag, which gives dark status bar icons. Any other system
        // UI flags on the decor view are replaced by this call.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
        //蓝牙初始化

        init();
    }

    //蓝牙部分
    //初始化
    private void init() {
        // Runs on every onCreate, so a recreated activity starts with an empty device list until
        // the service reports again.
        mAllDevices = new ArrayList<>();
        // Must exist before onStart, which binds with it; onCreate always runs first.
        mServiceIntent = new Intent(this, BleService.class);
        enableBluetooth();
        updateBottomMenu();
    }

    public void updateBottomMenu(){
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Assumes Home is the first menu item and the notifications entry the second. Their
        // titles are reloaded from the current string resources.
        navView.getMenu().getItem(0).setTitle(getString(R.string.title_home));
        navView.getMenu().getItem(1).setTitle( getString(R.string.title_notifications));
    }

    //蓝牙打开相关处理
    private void enableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12 on, the prompt needs BLUETOOTH_CONNECT: without it the permission is
        // asked for, and the prompt comes with the next report that Bluetooth is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, ENABLE_BT);
            return;
        }
        // The user's answer comes back to onActivityResult under the ENABLE_BT code.
        startActivityForResult(enableBtIntent,ENABLE_BT);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case ENABLE_BT:{
                // Any result other than RESULT_OK, including a dismissed prompt, closes the
                // activity.
                if(resultCode == Activity.RESULT_OK){
                    Log.e("bluetooth enable","RESULT_OK");
                }else {
                    finish();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    //开始扫描
    private void startScan() {
        // If the service is not bound yet, the message is dropped without notice.
        Message msg = Message.obtain(null, BleService.MSG_START_SCAN);
        if (msg != null) {
            try {
                if (mService != null) {
                    mService.send(msg);;
                }
            } catch (RemoteException e) {
            }
        }
    }


    //断开服务
    private void disconnect() {
        // Nothing is sent while unbound.
        Message msg = Message.obtain(null, BleService.MSG_DEVICE_DISCONNECT);
        if (msg == null) {
            return;
        }
        try {
            if (mService != null) {
                mService.send(msg);
                ;
            }
        } catch (RemoteException e) {
        }
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }
    @Override
    public void onPageSelected(int position) {
        Log.e("zsy","position="+position);
        switch (position) {
            case PAGE_ONE:
                navView.setSelectedItemId(R.id.navigation_home);
                break;
            case PAGE_TWO:
                navView.setSelectedItemId(R.id.navigation_notifications);
                break;
        }
    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    /**
     * Shows the toast at once and again every 3000 ms, then cancels the toast and both timers
     * after cnt ms. With cnt = 2000, as the disconnect case passes, only the show at 0 ms happens
     * before the cancel at 2000 ms, so a LENGTH_LONG toast is cut to two seconds. Both timers run
     * their tasks on their own background threads.
     */
    public void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                toast.cancel();
                timer.cancel();
                t.cancel();
            }
        }, cnt);
    }
    //服务连接部分
    //服务连接
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so that messages can be sent to the service's handler.
            mService = new Messenger(service);

            try {
                // 向服务注册客户端
                Message msg = Message.obtain(null, BleService.MSG_REGISTER);
                if (msg != null) {
                    // replyTo is how the service learns where to send state and device messages;
                    // without it IncomingHandler would receive nothing.
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    // Leaving mService null makes every later send, and the unregister in
                    // onDestroy, a no-op.
                    mService = null;
                }
            } catch (Exception e) {
                mService = null;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    //服务端消息处理
    private static class IncomingHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep a destroyed activity alive. Once it is
         * collected, messages are passed on to super without being handled.
         */
        private final WeakReference<MainActivity> mActivity;

        public IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            Bundle bundle = null;
            if (activity != null) {
                switch (msg.what) {
                    case BleService.MSG_DEVICE_DISCONNECTED: {
                        // 设备断开
                        activity.showMyToast(Toast.makeText(activity, activity.getString(R.string.devicedisconnect), Toast.LENGTH_LONG), 2000);
                        activity.isConnected = false;
                        PrefUtils.putString("BluetoothStatus", "disconnected", activity);
                        break;
                    }
                    case BleService.MSG_STATE_CHANGED: {
                        // 状态更新
                        activity.stateChanged(BleService.State.values()[msg.arg1]);
                        break;
                    }
                    case BleService.MSG_DEVICE_FOUND:{
                        Log.e("bluetooth", "更新设备列表界面");
                        bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("KEY_LIST_ALLDEVICES")) {
                            // Empties the old list object before replacing the reference, so any
                            // code still holding that list sees it empty.
                            if(mAllDevices!=null)
                                mAllDevices.clear();
                            // The service sends the whole list each time, so the field is replaced
                            // rather than merged.
                            mAllDevices = (ArrayList<BleDevice>) bundle.getSerializable("KEY_LIST_ALLDEVICES");
                        }
                        break;
                    }
                    case BleService.MSG_LOCK_STARTCONNECT: {
                        Toast.makeText(activity, "开始连接", Toast.LENGTH_LONG).show();
                        break;
                    }
                    case BleService.MSG_LOCK_CONNECTFAIL: {
                        Toast.makeText(activity, "连接设备失败", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Built while the activity is constructed on the main thread, so IncomingHandler runs its
     * messages on the main looper.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private void stateChanged(BleService.State state) {
        // Records the new state before acting on it, even for UNKNOWN.
        mState = state;
        switch (mState) {
            case UNKNOWN: {
                //未知
                break;
            }
            case IDLE: {
                Log.e("bluetooth", "MainActivity--------IDLE");
                System.out.print("MainActivity--------IDLE");
                break;
            }
            case SCANNING: {
                Log.e("bluetooth", "MainActivity--------SCANNING");
                System.out.print("MainActivity--------SCANNING");
                break;
            }
            case BLUETOOTH_OFF: {
                //蓝牙异常
                enableBluetooth();
                Log.e("bluetooth", "MainActivity--------BLUETOOTH_OFF");
                System.out.print("MainActivity--------BLUETOOTH_OFF");
                break;
            }
            case CONNECTED: {
                Log.e("bluetooth", "MainActivity--------CONNECTED");
                System.out.print("MainActivity--------IDLE");
                isConnected = true;
                // Stored as a string, so other screens can read the status from preferences
                // without a reference to this activity.
                PrefUtils.putString("BluetoothStatus", "connected", this);
                break;
            }
        }
    }

    private class HomeMsgReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String Type = intent.getStringExtra("TYPE");
                    Log.e("intent", "intent:" + Type);
                    if (Type.equals("SOC")) {

                    } else if (Type.equals("ALARM")) {
                    }
                }
            }
        }

    //服务连接
    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks
        // arrive in mConnection, and the binding is released only in onDestroy.
        bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("bluetooth", "ungister");

        // Unregister from the BleService
        if (mService != null) {
            try {
                // Unregisters with the same replyTo Messenger it registered with.
                Message msg = Message.obtain(null, BleService.MSG_UNREGISTER);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (Exception e) {
                Log.e("bluetooth", "Error unregistering with BleService", e);
                // Cleared after a failed send, but unbinding below still happens.
                mService = null;
            }
        }
        Log.e("bluetooth", "onstop unbindservice ");
        // The binding is released whether the unregister went out, failed, or had no service to
        // go to.
        unbindService(mConnection);
    }

    /**
     * Reads the "media" key of the "configure" preferences and defaults to "en". This is a
     * different store from the "language" key that onCreate uses.
     */
    private String getLanguage( ) {
        return getSharedPreferences("configure", 0).getString("media", "en");
    }

}
