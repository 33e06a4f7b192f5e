/*
 * Checks the configuration screen, which reads the device's registers into an expandable list of
 * groups. It must write an edited value back, reject text that is not a number, stop its reads
 * when left, and read again when resumed. One switch must change only its own bit of a mode
 * register. row, field and shows find values by row title among the children laid out at the time,
 * so a group has to be expanded and scrolled into view first.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class WriteConfigTest extends AppRun {
    /**
     * Kept from openConfiguration for each test, so a test can pause, restart or leave the same
     * screen.
     */
    private ActivityController<WriteConfigActivity> config;
    /**
     * The ExpandableListView with the id recycleDevicelist, holding the configuration groups.
     */
    private ExpandableListView list;

    /** Connects, opens the screen with ten taps on Settings' version row and waits for its reads. */
    @Before
    public void openConfiguration() {
        // Register values are seeded before connecting, so the screen's first reads already see
        // them.
        bms.set(0x2318, 1000, 7);
        bms.set(0x231C, 16, 100, 2, 3000);
        bms.set(0x2100, 4200, 4150, 2, 3, 4);
        bms.set(0x2308, 1000, 1200, 3000, 3500, 1, 2, 0, 0);
        bms.set(0xD117, 0x0204);
        connect();
        app.get().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_notifications);
        RecyclerView settings = page(1).getView().findViewById(R.id.recycleSetting);
        for (int tap = 0; tap < 10; tap++) {
            tapRow(settings, 6);
        }
        config = Host.open(app, WriteConfigActivity.class);
        list = config.get().findViewById(R.id.recycleDevicelist);
        // The reads can take a while, so the test waits up to 15 s for the list to become enabled.
        assertTrue(Host.waitFor(() -> list.isEnabled(), 15000));
    }

    /** The shown child row of that item name, or null. */
    private View row(String item) {
        // Only attached children are searched, so a row scrolled out of view gives null; rows
        // without layoutValues, such as group headers, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.layoutValues) != null
                    && item.contentEquals(((TextView) child.findViewById(R.id.textViewTitleLeft)).getText())) {
                return child;
            }
        }
        return null;
    }

    private EditText field(String item, int index) {
        View row = row(item);
        // index picks the n-th field in layoutValues, for example 4 for the fifth field of "单节过压".
        return row == null ? null : (EditText) ((LinearLayout) row.findViewById(R.id.layoutValues)).getChildAt(index);
    }

    private boolean shows(String item, int index, String value) {
        EditText field = field(item, index);
        // contentEquals compares the field's Editable text by content with the String.
        return field != null && value.contentEquals(field.getText());
    }

    /** Expands a group and scrolls it to the top, as a user does to see its items. */
    private void expand(int group) {
        list.expandGroup(group);
        // setSelectedGroup scrolls the group to the top so its children get laid out and row can
        // find them.
        list.setSelectedGroup(group);
    }

    @Test
    public void showsTheDevicesConfigurationAndWritesAChangedValue() {
        expand(0);
        // The 1000 seeded at 0x2318 is shown as "100", one tenth of the register.
        assertTrue(Host.waitFor(() -> shows("电池包容量", 0, "100"), 2000));
        assertTrue(shows("串数", 0, "16"));
        assertTrue(shows("循环次数", 0, "7"));
        assertTrue(((Switch) row("mos继电器设置").findViewById(R.id.switchRight)).isChecked());
        expand(5);
        assertTrue(Host.waitFor(() -> shows("单节过压", 0, "4200"), 2000));
        assertTrue(shows("单节过压", 4, "4"));
        expand(18);
        assertTrue(Host.waitFor(() -> shows("电量过低", 0, "100.0"), 2000));
        assertTrue(shows("电量过低", 4, "1"));

        expand(0);
        assertTrue(Host.waitFor(() -> row("电池包容量") != null, 2000));
        field("电池包容量", 0).setText("120");
        row("电池包容量").findViewById(R.id.buttonWrite).performClick();
        // Entering 120 writes 1200 to 0x2318, ten times the shown value, while 0x2319 keeps its 7.
        assertTrue(Host.waitFor(() -> bms.get(0x2318) == 1200, 3000));
        assertEquals("Parameter setting succeeded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(7, bms.get(0x2319));
        // The screen then reads the value again and shows 120 within 15 s.
        assertTrue(Host.waitFor(() -> shows("电池包容量", 0, "120"), 15000));
    }

    @Test
    public void aValueThatIsNotANumberShowsTheErrorAndWritesNothing() {
        expand(0);
        assertTrue(Host.waitFor(() -> shows("串数", 0, "16"), 2000));
        field("串数", 0).setText("abc");
        row("串数").findViewById(R.id.buttonWrite).performClick();
        assertTrue(Host.waitFor(() -> "Please enter a number".equals(ShadowToast.getTextOfLatestToast()), 2000));
        Host.run(500);
        // After the toast and 500 ms more, 0x231C still holds the seeded 16.
        assertEquals(16, bms.get(0x231C));
    }

    @Test
    public void leavingDuringItsReadsLetsHomePollAgain() {
        config.get().findViewById(R.id.buttonRefresh).performClick();
        Host.run(1500);
        config.get().findViewById(R.id.buttonExit).performClick();
        Host.back(app, config);
        bms.set(0xD034, 42);
        // Leaving during the reads must let the home page poll again, so the new 42 shows as
        // "42.0%".
        assertTrue(Host.waitFor(() -> ((TextView) home(R.id.textViewSOC)).getText().toString().equals("42.0%"), 8000));
    }

    @Test
    public void leavingAndReturningDuringItsReadsReadsEachValueAgain() {
        config.get().findViewById(R.id.buttonRefresh).performClick();
        Host.run(2500);
        // Stopping 2.5 s into a refresh and then restarting must end with the progress bar hidden
        // and every value shown again.
        config.pause().stop();
        Host.run(300);
        config.restart().resume();
        assertTrue(Host.waitFor(() -> config.get().mProgressBar.getVisibility() == View.INVISIBLE, 15000));
        expand(0);
        assertTrue(Host.waitFor(() -> shows("串数", 0, "16"), 2000));
        assertTrue(shows("电池包容量", 0, "100"));
        assertTrue(shows("循环次数", 0, "7"));
    }

    @Test
    public void aSwitchWritesOnlyItsOwnBitOfTheModeRegister() {
        expand(1);
        assertTrue(Host.waitFor(() -> row("休眠功能") != null, 2000));
        Switch sleep = row("休眠功能").findViewById(R.id.switchRight);
        assertTrue(sleep.isChecked());
        sleep.performClick();
        // Clicking the "休眠功能" switch turns 0x0204 into 0x0004, so only the 0x0200 bit is cleared
        // and the 0x0004 bit is kept.
        assertTrue(Host.waitFor(() -> bms.get(0xD117) == 0x0004, 3000));
    }
}
