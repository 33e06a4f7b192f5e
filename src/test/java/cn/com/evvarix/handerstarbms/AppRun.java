package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import standin.Host;
import standin.StandInBms;

/**
 * The app launched in its host, with the stand-in BMS advertising nearby.
 */
public abstract class AppRun {
    protected StandInBms bms;
    protected ActivityController<MainActivity> app;

    @Before
    public void launch() {
        bms = new StandInBms("C4:4F:33:0A:10:01", "BT_BMS", true);
        app = Host.start();
    }

    @After
    public void closeDevice() {
        bms.close();
    }

    /** Page 0 is Home, page 1 Settings. */
    protected Fragment page(int index) {
        ViewPager pager = app.get().findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    protected <T extends View> T home(int id) {
        return page(0).getView().findViewById(id);
    }

    /** Scrolls to row position of a list and taps it once it shows. */
    protected static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        assertTrue("row " + position + " shown", Host.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the row of a device list that shows the device named name, once it is listed. */
    protected static void tapDevice(RecyclerView list, String name) {
        int[] found = {-1};
        assertTrue(name + " listed", Host.waitFor(() -> {
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                if (name.equals(rowText(list, position, R.id.textViewTitleLeft))) {
                    found[0] = position;
                    return true;
                }
            }
            return false;
        }, 5000));
        tapRow(list, found[0]);
    }

    /** The text of a view in a list's row; "" while the row is not laid out. */
    protected static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** How many of the app's broadcasts so far carry value in their extra named extra. */
    protected static long sent(String extra, String value) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> value.equals(intent.getStringExtra(extra))).count();
    }

    /** Connects to the stand-in the way a user does: Home's Bluetooth button, then the device's row. */
    protected void connect() {
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bms.address()).getName());
    }

    /** Connects to the device named name, through the device list. */
    protected void connect(String name) {
        home(R.id.buttonBluetooth).performClick();
        ActivityController<DeviceListActivity> list = Host.open(app, DeviceListActivity.class);
        tapDevice(list.get().findViewById(R.id.recycleDevicelist), name);
        assertTrue("the device list closes on connection", Host.waitFor(() -> list.get().isFinishing(), 5000));
        Host.back(app, list);
    }
}
