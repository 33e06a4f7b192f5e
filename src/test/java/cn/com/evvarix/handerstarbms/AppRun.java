package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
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

    /** The text of a view in a list's row; "" while the row is not laid out. */
    protected static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** Connects to the stand-in the way a user does: Home's Bluetooth button, then the device's row. */
    protected void connect() {
        connect(0);
    }

    /** Connects through the device list's row at position. */
    protected void connect(int position) {
        home(R.id.buttonBluetooth).performClick();
        ActivityController<DeviceListActivity> list = Host.open(app, DeviceListActivity.class);
        tapRow(list.get().findViewById(R.id.recycleDevicelist), position);
        assertTrue("the device list closes on connection", Host.waitFor(() -> list.get().isFinishing(), 5000));
        Host.back(app, list);
    }
}
