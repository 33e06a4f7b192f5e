package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppRun {

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDeviceReceivesExactlyTheChosenFile() {
        byte[] firmware = new byte[2600];
        new Random(7).nextBytes(firmware);
        Uri picked = Uri.parse("content://documents/firmware.bin");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(firmware));

        app.get().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_notifications);
        tapRow(page(1).getView().findViewById(R.id.recycleSetting), 8);
        ActivityController<MainKotlinActivity> upgrade = Host.open(app, MainKotlinActivity.class);
        MainKotlinActivity screen = upgrade.get();
        Host.run(100);

        screen.findViewById(R.id.select_ble).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        ActivityController<BleDeviceActivity> devices = Host.open(upgrade, BleDeviceActivity.class);
        tapRow(devices.get().findViewById(R.id.recycleDevicelist), 0);
        assertEquals(bms.address(), myApplication.bleMac);
        Host.back(upgrade, devices);

        assertTrue(Host.waitFor(() -> text(screen, R.id.tv_upgrade_prompt).equals("Success connected！"), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_upgrade).getVisibility());
        assertEquals("BT_BMS", text(screen, R.id.TextviewTitle));
        Host.run(1500);

        screen.findViewById(R.id.button_find).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("firmware.bin", text(screen, R.id.tv_file_name_path));

        ((EditText) screen.findViewById(R.id.tv_ms)).setText("20");
        screen.findViewById(R.id.button_upgrade).performClick();
        assertTrue(Host.waitFor(() -> text(screen, R.id.tv_upgrade_prompt).equals("Upgrade completed！"), 30000));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBarUpgrade)).getProgress());
        assertArrayEquals(firmware, bms.image());
        assertTrue(Host.waitFor(bms::upgradeCompleted, 2000));
    }
}
