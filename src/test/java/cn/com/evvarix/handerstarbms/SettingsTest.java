/*
 * Drives the settings page under Robolectric against the device bms inherited from AppRun. It
 * covers the dial redraw, the language dialog and restart, the stored log switch and interval, and
 * the periodic log with its viewer. It also covers the reset that writes four registers, the
 * configuration screen opened by ten taps, and the device's event log. Rows are reached by adapter
 * position in recycleSetting, so reordering the settings list changes which row each test taps.
 * Dialogs are read back as the latest one ShadowAlertDialog recorded.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.ui.LoggingActivity;
import cn.com.evvarix.handerstarbms.ui.logActivity;
import cn.com.evvarix.handerstarbms.view.ClockView;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

    /**
     * Runs before every test so that page(1) is the settings page, and Host.run lets the pager
     * settle first.
     */
    @Before
    public void openSettings() {
        app.get().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_notifications);
        Host.run(100);
    }

    private RecyclerView rows() {
        return page(1).getView().findViewById(R.id.recycleSetting);
    }

    /**
     * Taps the whole row, then clicks the switch inside the view bound at that position.
     */
    private void tapSwitch(int row) {
        tapRow(rows(), row);
        ((Switch) rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.switchRight)).performClick();
    }

    /**
     * Returns null when no dialog has been shown yet, so dialogTitle and the button lookups need a
     * dialog opened first.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /** Row 2's dialog: types the interval and confirms. */
    private void enterInterval(String interval) {
        // The dialog's whole custom view is taken to be the EditText, so the cast relies on that
        // dialog layout.
        tapRow(rows(), 2);
        ((EditText) shadowOf(dialog()).getView()).setText(interval);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    @Test
    public void theDialShowsTheDegreesSetAndRedraws() {
        ClockView dial = page(1).getView().findViewById(R.id.code_table_view);
        List<Float> sweeps = new ArrayList<>();
        // The override records each arc's sweep and draws nothing, so the last recorded entry is
        // the final arc the dial drew.
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                sweeps.add(sweepAngle);
            }
        };
        dial.draw(canvas);
        // The dial starts at 30 degrees before any value is set.
        assertEquals(30f, sweeps.get(sweeps.size() - 1), 0f);

        // Clearing the flag first means a true wasInvalidated can only come from
        // setCompleteDegree.
        shadowOf(dial).clearWasInvalidated();
        dial.setCompleteDegree(90);
        assertTrue(shadowOf(dial).wasInvalidated());
        dial.draw(canvas);
        assertEquals(90f, sweeps.get(sweeps.size() - 1), 0f);
    }

    @Test
    public void choosingChineseRestartsTheAppInChinese() {
        tapRow(rows(), 0);
        // Item 0 of the language list is Chinese; choosing it stores "cn" and finishes the running
        // activity.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("cn", PrefUtils.getString("language", "", app.get()));
        assertTrue(app.get().isFinishing());

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building the activity from the very intent it started checks that the Chinese titles
        // come back after the restart.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        BottomNavigationView nav = again.findViewById(R.id.nav_view);
        assertEquals("设置", nav.getMenu().getItem(1).getTitle().toString());
        assertEquals("首页", ((TextView) again.findViewById(R.id.TextviewTitle)).getText().toString());
    }

    @Test
    public void logSwitchAndIntervalAreStored() {
        tapSwitch(1);
        assertEquals("YES", PrefUtils.getString("isLogOn", "NO", app.get()));

        // Both 3, below the minimum, and "abc", not a number, give the same error title and store
        // nothing.
        enterInterval("3");
        assertEquals("The interval must be 5 s or more", dialogTitle());
        enterInterval("abc");
        assertEquals("The interval must be 5 s or more", dialogTitle());
        // The default passed in is also 5, so this holds whether 5 was stored or nothing was.
        assertEquals(5, PrefUtils.getInt("TimeInterval", 5, app.get()));

        enterInterval("10");
        assertEquals(10, PrefUtils.getInt("TimeInterval", 5, app.get()));
        // The row's detail text updates later, so the test waits up to 2 s for "10 s" rather than
        // asserting at once.
        assertTrue(Host.waitFor(() -> ((TextView) rows().findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.textViewDetail)).getText().toString().equals("10 s"), 2000));

        // The log switch's row bound anew as the alarm switch's leaves the log setting as it is.
        tapRow(rows(), 1);
        rows().getAdapter().bindViewHolder(rows().findViewHolderForAdapterPosition(1), 4);
        assertEquals("YES", PrefUtils.getString("isLogOn", "NO", app.get()));
    }

    @Test
    public void homeLogsEveryIntervalAndTheViewerShowsAndClearsTheLog() {
        tapSwitch(1);
        // With logging on and a 5 s interval, 8 s of running after connecting leaves room for at
        // least one log pass.
        enterInterval("5");
        connect();
        Host.run(8000);

        tapRow(rows(), 3);
        ActivityController<logActivity> viewer = Host.open(app, logActivity.class);
        ListView list = viewer.get().findViewById(R.id.listLog);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() >= 1, 2000));
        // The first logged line is expected to carry a value for cell 1.
        assertTrue(list.getAdapter().getItem(0).toString().contains(" cell 1: "));

        viewer.get().findViewById(R.id.buttonClear).performClick();
        // Clearing may post work to the main thread, and idling the looper runs it before the
        // counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // An empty list is not enough, so the logData table in bms.db is read directly and must
        // hold no rows either.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.get().getDatabasePath("bms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("select count(*) from logData", null)) {
            rows.moveToFirst();
            assertEquals(0, rows.getInt(0));
        }
        db.close();
    }

    @Test
    public void resetToDefaultsWritesTheFourDefaultsOneSecondApart() {
        connect();
        tapRow(rows(), 5);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(1500);
        // After 1.5 s only 0x1001 holds 1 while 0x1004 is still 0, so the writes go out one after
        // another; within 5 s more all four hold 1.
        assertEquals(1, bms.get(0x1001));
        assertEquals(0, bms.get(0x1004));
        assertTrue(Host.waitFor(() -> bms.get(0x1002) == 1 && bms.get(0x1003) == 1 && bms.get(0x1004) == 1, 5000));
    }

    @Test
    public void tenTapsOnTheVersionOpenTheConfigurationOnlyWhileConnected() {
        for (int tap = 0; tap < 10; tap++) {
            tapRow(rows(), 6);
        }
        // Without connect, ten taps on row 6 show the disconnected dialog and start no activity.
        assertEquals("Device disconnected", dialogTitle());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        connect();
        for (int tap = 0; tap < 10; tap++) {
            tapRow(rows(), 6);
        }
        // Once connected, the same ten taps start WriteConfigActivity, which Host.open then takes
        // up.
        Host.open(app, WriteConfigActivity.class);
    }

    @Test
    public void theEventLogClosedBeforeItsDataAsksNoMore() {
        tapRow(rows(), 7);
        ActivityController<LoggingActivity> log = Host.open(app, LoggingActivity.class);
        Host.run(1500);
        Host.back(app, log);
        // The count of requests sent under DATA is taken right after leaving, and 4.5 s more must
        // add none, so the closed screen has stopped reading.
        long reads = sent("DATA", "0103c0080064f9e3");
        Host.run(4500);
        assertEquals(reads, sent("DATA", "0103c0080064f9e3"));
    }

    @Test
    public void theEventLogListsTheDevicesRecordsAndCleansThem() {
        // Sets four words from 0xC008, each built as a high byte and a low byte, for example 1 <<
        // 8 | 171 = 427, with 0 as the last.
        bms.set(0xC008, 1 << 8 | 171, 6 << 8 | 170, 8 << 8 | 5, 0);
        connect();
        tapRow(rows(), 7);
        ActivityController<LoggingActivity> log = Host.open(app, LoggingActivity.class);
        RecyclerView list = log.get().findViewById(R.id.logging_recyc);
        // The screen lists 100 rows while only three records are expected, and the rows after them
        // read "NA"; waiting for row 3 waits for the contents to be filled.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 100, 8000));
        assertTrue(Host.waitFor(() -> rowText(list, 3, R.id.tv_content).equals("NA"), 2000));
        assertEquals("1", rowText(list, 0, R.id.tv_serial_number));
        assertEquals("Power on", rowText(list, 0, R.id.tv_event_name));
        assertEquals("1min_Within", rowText(list, 0, R.id.tv_content));
        assertEquals("Pack overvoltage alarm", rowText(list, 1, R.id.tv_event_name));
        assertEquals("Greater than 7d", rowText(list, 1, R.id.tv_content));
        // The trailing space is part of the expected text.
        assertEquals("5h_Within ", rowText(list, 2, R.id.tv_content));
        assertEquals("NA", rowText(list, 3, R.id.tv_event_name));

        log.get().findViewById(R.id.tv_clean).performClick();
        // Cleaning empties the list at once, and within 3 s the device sees 1 written to 0x1007.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(Host.waitFor(() -> bms.get(0x1007) == 1, 3000));
    }
}
