/*
 * Checks that the device's SOC reaches the home page and the SOC screen, and that the screen keeps
 * reading while it is open. Six words set from 0xD034 fill the screen's six rows, and a later
 * change to 0xD034 alone must show in row 0 within 10 s.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.com.evvarix.handerstarbms.ui.socActivity;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SocActivityTest extends AppRun {

    private static String value(RecyclerView list, int position) {
        return rowText(list, position, R.id.valueMiddle);
    }

    @Test
    public void theSocButtonShowsTheDevicesValuesAndFollowsThem() {
        // Capacities are shown at ten times the register value with "mAh", so 8000 becomes
        // 80000mAh and 10500 becomes 105000mAh; percentages get one decimal, so 80 becomes
        // "80.0%".
        bms.set(0xD034, 80, 95, 8000, 10000, 10500, 12);
        connect();
        assertTrue(Host.waitFor(() -> ((TextView) home(R.id.textViewSOC)).getText().toString().equals("80.0%"), 8000));

        home(R.id.buttonSoc).performClick();
        ActivityController<socActivity> soc = Host.open(app, socActivity.class);
        RecyclerView list = soc.get().findViewById(R.id.recycleSoc);
        assertEquals(6, list.getAdapter().getItemCount());
        // The last row is awaited first and the capacity rows are then read at once; row 0 gets
        // its own wait.
        assertTrue(Host.waitFor(() -> value(list, 5).equals("12.0"), 1000));
        assertEquals("80000mAh", value(list, 2));
        assertEquals("100000mAh", value(list, 3));
        assertEquals("105000mAh", value(list, 4));
        assertTrue(Host.waitFor(() -> value(list, 0).equals("80.0%"), 3000));
        assertEquals("95.0%", value(list, 1));

        bms.set(0xD034, 60);
        assertTrue(Host.waitFor(() -> value(list, 0).equals("60.0%"), 10000));
    }
}
