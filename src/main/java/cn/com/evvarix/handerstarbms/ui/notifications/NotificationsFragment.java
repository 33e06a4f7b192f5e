/*
 * Builds a settings screen as a list whose row taps, dispatched by position in onCreateView, open
 * dialogs or other screens, store choices through PrefUtils and send broadcasts. The language
 * choice and the time interval are saved as preferences, and a language change reloads resources
 * and relaunches the app's launch activity. The reset row sends a start broadcast, then four write
 * commands one second apart through sendCommand, then an end broadcast after eight seconds. After
 * a setting changes, refreshUI redraws the title and list and asks the host MainActivity to update
 * its bottom menu.
 */
package cn.com.evvarix.handerstarbms.ui.notifications;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.evvarix.handerstarbms.Adapter.settingAdapter;
import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.WriteConfigActivity;
import cn.com.evvarix.handerstarbms.ui.LoggingActivity;
import cn.com.evvarix.handerstarbms.ui.logActivity;
import cn.com.evvarix.handerstarbms.upgrad.MainKotlinActivity;
import cn.com.evvarix.handerstarbms.view.ClockView;

import java.util.List;
import java.util.Locale;

public class NotificationsFragment extends Fragment {
    private NotificationsViewModel notificationsViewModel;
    private List<String> cellList;
    private settingAdapter mSettingadapter;
    private TextView titleTextview;
    private ClockView code_table_view;
    private RecyclerView settingRecyclerView;

    /**
     * Counts taps on row 6 for the life of this fragment instance; taps on other rows leave it
     * unchanged, and it goes back to 0 only once it reaches 10.
     */
    private int engineModeCount = 0; // 添加计数器变量
    /**
     * Stores modelId in the argument bundle under the key "modelId" before returning the new
     * fragment.
     */
    public static NotificationsFragment newInstance(String modelId) {
        Bundle arg = new Bundle();
        arg.putString("modelId",modelId);
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(arg);
        return fragment;
    }


    /**
     * Inflates the layout and connects the list to its adapter and the tap handler, then calls
     * refreshUI so the title and rows are drawn with the current resources.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        notificationsViewModel =
                ViewModelProviders.of(this).get(NotificationsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        titleTextview = root.findViewById(R.id.TextviewTitle);
        code_table_view = root.findViewById(R.id.code_table_view);
        settingRecyclerView = root.findViewById(R.id.recycleSetting);
        settingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSettingadapter = new settingAdapter(cellList,null,getActivity());
        code_table_view.setCompleteDegree(30);
        settingRecyclerView.setAdapter(mSettingadapter);


        // Each branch below tests the tapped index on its own; positions with no branch, such as 1
        // and 4, do nothing.
        mSettingadapter.setOnItemClickListener(new settingAdapter.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                Log.e("click","click"+index);

                if(index == 0) {
                    //切换语言
                    final String[]  GpsCityStringArray = new String[] {"中文" ,"English"};
                    final AlertDialog.Builder GpsServerBuilder = new AlertDialog.Builder(getActivity());
                    GpsServerBuilder.setTitle(getActivity().getString(R.string.switching_languages));
                    GpsServerBuilder.setItems(GpsCityStringArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // which is the position in the two-item array: 0 stores "cn" and
                            // switches to Simplified Chinese, and any other value stores "en" and
                            // switches to English; the preference is written before the resources
                            // change and the restart.
                            if(which == 0){
                                PrefUtils.putString("language","cn",getActivity());
                                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                            }
                            else{
                                PrefUtils.putString("language","en",getActivity());
                                changeAppLanguage(Locale.ENGLISH);
                            }
                            refreshUI();
                        }
                    });
                    GpsServerBuilder.show();
                }
                if(index == 2){

                    // The text field is created here and captured by the positive-button handler,
                    // which reads it only after the user confirms.
                    final EditText inputServer = new EditText(getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.PleaseInputTimeInterval)).setIcon(  android.R.drawable.ic_dialog_info).setView(
                            inputServer).setNegativeButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getActivity().getString(R.string.Confirm), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            String city = inputServer.getText().toString();
                            // 非数字输入按无效间隔处理
                            int interval;
                            try {
                                // Integer.valueOf throws on empty text, spaces, non-digits and
                                // numbers past the int range, and all of these become -1, so they
                                // take the same error path as a value that is too small.
                                interval = Integer.valueOf(city).intValue();
                            } catch (NumberFormatException e) {
                                interval = -1;
                            }
                            // Values below 5 are refused: "3" gives 3 and "abc" gives -1, and both
                            // show the error dialog and save nothing, while "10" is stored under
                            // "TimeInterval" and the screen is refreshed.
                            if(interval<5){
                                AlertDialog.Builder errorbuilder=new AlertDialog.Builder(getActivity());
                                errorbuilder.setTitle(getString(R.string.TimeIntervalError));
                                String[] items=new String[] {getString(R.string.Confirm)};
                                // The single item only closes the error dialog; the input dialog
                                // is not shown again.
                                errorbuilder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                errorbuilder.show();
                            }else {
                                PrefUtils.putInt("TimeInterval", interval, getActivity());
                                refreshUI();
                            }
                        }

                    });
                    builder.show();
                }

                if(index == 3) {
                    //日志分析
                    Intent intent = new Intent(getActivity(), logActivity.class);
                    startActivity(intent);
                }
                if(index == 5) {
                    //一键恢复设备默认配置
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getString(R.string.confirmReset)).setIcon(
                            android.R.drawable.ic_dialog_info).setNegativeButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Announces the start of the reset sequence on the
                            // "com.handstart.home" action before any command is sent; the matching
                            // end broadcast goes out at 8000 ms.
                            Intent intent = new Intent("com.handstart.home");
                            intent.putExtra("TYPE", "SYNC_CONFIG_START");
                            getActivity().sendBroadcast(intent);
                            // Each command gets its own main-looper Handler with a delay of 1000,
                            // 2000, 3000 or 4000 ms, so the four writes are spaced one second
                            // apart in that order; each runnable then runs sendCommand on a new
                            // thread.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCommand("0106100100011d0a");
                                        }
                                    }).start();
                                }
                            },1000);
                            final Handler handler1 = new Handler(Looper.getMainLooper());
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCommand("010610020001ed0a");
                                        }
                                    }).start();
                                }
                            },2000);
                            final Handler handler2 = new Handler(Looper.getMainLooper());
                            handler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCommand("010610030001bcca");
                                        }
                                    }).start();
                                }
                            },3000);
                            final Handler handler3 = new Handler(Looper.getMainLooper());
                            handler3.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendCommand("0106100400010d0b");
                                        }
                                    }).start();
                                }
                            },4000);
                            final Handler handler4 = new Handler(Looper.getMainLooper());
                            handler4.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The fragment may have been detached during the
                                            // eight-second wait, and then the end broadcast is
                                            // skipped; sendCommand makes the same check for each
                                            // write.
                                            if(getActivity() != null){
                                                Intent intent = new Intent("com.handstart.home");
                                                intent.putExtra("TYPE", "SYNC_CONFIG_END");
                                                getActivity().sendBroadcast(intent);
                                            }
                                        }
                                    }).start();
                                }
                            },8000);


                        }
                    });
                    builder.show();
                }
                if(index == 6) {
                    // 统计点击次数
                    engineModeCount++;
                    // 判断点击次数是否达到要求
                    if (engineModeCount >= 10) {
                        // The counter is reset first, so whichever branch follows, opening the
                        // screen again takes another ten taps; BluetoothStatus defaults to
                        // "disconnected" when missing, so only a stored "connected" opens
                        // WriteConfigActivity.
                        engineModeCount = 0;
                        // 判断蓝牙断开连接
                        if (PrefUtils.getString("BluetoothStatus","disconnected",getActivity()).equals("connected")) {
                            // 跳转到Activity
                            Intent intent = new Intent(getActivity(),WriteConfigActivity.class);
                            startActivity(intent);
                        } else {
                            // 显示弹窗
                            String[] items=new String[] {getString(R.string.Confirm)};
                            AlertDialog.Builder builder1=new AlertDialog.Builder(getActivity());
                            builder1.setTitle(getString(R.string.device_disconnected));
                            builder1.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder1.show();
                        }
                    }
                }
                if(index == 7) {
                    //日志记录
                    startActivity(new Intent(getActivity(), LoggingActivity.class));
                }
                if(index == 8) {
                    //升级
                    Intent intent = new Intent("com.handerstarBMS.BLE");
                    // Sends a DISCONNECT request on the "com.handerstarBMS.BLE" action before
                    // MainKotlinActivity is opened.
                    intent.putExtra("TYPE", "DISCONNECT");
                    getActivity().sendBroadcast(intent);
                    Intent newActivity = new Intent(getActivity(),MainKotlinActivity.class);
                    startActivity(newActivity);
                }

            }
        });

        refreshUI();
        return root;
    }

    class ItemClick implements settingAdapter.OnRecyclerItemClickListener{
        @Override
        public void onItemClick(View view, int position) {

        }
    }

    /**
     * Reloads the title from resources and rebinds every row so their strings follow the current
     * configuration; the host must be MainActivity, because the cast throws ClassCastException for
     * any other activity.
     */
    private void refreshUI(){
        titleTextview.setText(getActivity().getString(R.string.config));
        mSettingadapter.notifyDataSetChanged();
        ((MainActivity)getActivity()).updateBottomMenu();
    }

    /**
     * Sets the locale on the current resources' configuration, writes it back with
     * updateConfiguration, and then restarts so the screens are rebuilt under the new locale.
     */
    public void changeAppLanguage(Locale local) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(local);
        getResources().updateConfiguration(configuration, displayMetrics);
        restartApplication();
    }

    /**
     * Finishes the current activity, then starts the package's launch intent with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing instance of the
     * launch activity in the task.
     */
    private void restartApplication() {
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Wraps msg as the DATA extra of a TYPE=WRITE broadcast on the "com.handerstarBMS.BLE" action;
     * it touches no views, so the reset flow can call it from worker threads, and when the
     * fragment is detached getActivity() is null and the command is dropped without notice.
     */
    private void sendCommand(String msg) {
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE","WRITE");
        intent.putExtra("DATA",msg);
        if(getActivity() != null){
            getActivity().sendBroadcast(intent);
        }
    }
}
