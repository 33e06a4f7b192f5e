/*
 * Runs the firmware upgrade twice, once against bms and once against a second device. Each device
 * must end up holding exactly the bytes of the file picked for it. upgrade walks the whole path:
 * open the upgrade screen from settings row 8, choose the device, wait for the connection, feed a
 * file through the content resolver, and start. It then waits for completion, leaves, and checks
 * that the screen no longer queues its repeated callback.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.Random;

import cn.com.evvarix.handerstarbms.upgrad.BleDeviceActivity;
import cn.com.evvarix.handerstarbms.upgrad.MainKotlinActivity;
import standin.Host;
import standin.StandInBms;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppRun {

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachUpgradeLeavesItsDeviceHoldingExactlyItsFile() {
        StandInBms second = new StandInBms("C4:4F:33:0A:10:04", "BT_BMS2", true);
        connect();
        bms.damage(2); // the last, partial block: it is sent again
        upgrade(bms, "BT_BMS", 2600);
        // 3333 bytes against 2600 makes the two files differ in both length and content.
        upgrade(second, "BT_BMS2", 3333);
        second.close();
    }

    /** Settings' Firmware upgrade: selects the device named name, picks a file of size bytes, upgrades. */
    private void upgrade(StandInBms device, String name, int size) {
        byte[] firmware = new byte[size];
        // Seeding Random with the size makes the file's bytes the same on every run.
        new Random(size).nextBytes(firmware);
        Uri picked = Uri.parse("content://documents/firmware" + size + ".bin");
        // The content resolver serves these bytes for that uri, so the screen reads them as if a
        // picker had returned the file.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(firmware));

        app.get().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_notifications);
        tapRow(page(1).getView().findViewById(R.id.recycleSetting), 8);
        ActivityController<MainKotlinActivity> upgrade = Host.open(app, MainKotlinActivity.class);
        MainKotlinActivity screen = upgrade.get();
        Host.run(100);

        screen.findViewById(R.id.select_ble).performClick();
        // The device list starts only after a delay, so the test polls for a started activity
        // before Host.open takes it up.
        assertTrue(Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        ActivityController<BleDeviceActivity> devices = Host.open(upgrade, BleDeviceActivity.class);
        tapDevice(devices.get().findViewById(R.id.recycleDevicelist), name);
        // Choosing the device stores its address in myApplication.bleMac.
        assertEquals(device.address(), myApplication.bleMac);
        Host.back(upgrade, devices);

        assertTrue(Host.waitFor(() -> text(screen, R.id.tv_upgrade_prompt).equals("Success connected！"), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_upgrade).getVisibility());
        assertEquals(name, text(screen, R.id.TextviewTitle));
        Host.run(1500);

        screen.findViewById(R.id.button_find).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's result is delivered by hand, and the name shown is the uri's last segment,
        // for example firmware2600.bin on the first run.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("firmware" + size + ".bin", text(screen, R.id.tv_file_name_path));

        ((EditText) screen.findViewById(R.id.tv_ms)).setText("20");
        screen.findViewById(R.id.button_upgrade).performClick();
        // The transfer has up to 30 s, after which the progress bar must read 100 and the device's
        // image must match byte for byte.
        assertTrue(Host.waitFor(() -> text(screen, R.id.tv_upgrade_prompt).equals("Upgrade completed！"), 30000));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBarUpgrade)).getProgress());
        assertArrayEquals(firmware, device.image());
        assertTrue(Host.waitFor(device::upgradeCompleted, 2000));

        screen.findViewById(R.id.buttonExit).performClick();
        Host.back(app, upgrade);
        Host.run(2500);
        // After exit, back and 2.5 s more, getRun must no longer be queued on the screen's
        // handler.
        assertFalse("the closed screen polls no more", screen.getHandler().hasCallbacks(screen.getRun()));
    }
}
