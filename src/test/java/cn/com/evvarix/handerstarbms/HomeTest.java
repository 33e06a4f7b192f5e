/*
 * Robolectric tests drive the whole app through Home's views and the screens opened from it, with
 * the device object bms that AppRun creates before each test. Each test sets device registers with
 * bms.set and connects the way a user does. It then waits with Host.waitFor for Home's text,
 * images or lists to follow, since values arrive through polling and not at once. Some tests
 * deliver frames directly as DID_UPDATE_DATA broadcasts or read a private field by reflection, and
 * broadcast counts come from the application's shadow.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.ui.AlarmDetailActivity;
import cn.com.evvarix.handerstarbms.ui.DeviceListActivity;
import cn.com.evvarix.handerstarbms.upgrad.CommonFunction;
import standin.Host;
import standin.StandInBms;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppRun {

    /**
     * The id must name a TextView or a subclass of it on Home's page.
     */
    private String text(int id) {
        return ((TextView) home(id)).getText().toString();
    }

    /**
     * This gives the resource id that the shown bitmap was created from, as Robolectric records
     * it, and needs the drawable to be a BitmapDrawable.
     */
    private static int shownBitmap(ImageView view) {
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void theDeviceListFindsAndConnectsTheDevice() {
        // A second device advertises alongside bms. Its SOC register is set to 42, so Home reading
        // 42.0% later proves that the switch reached this device and not the first.
        StandInBms second = new StandInBms("C4:4F:33:0A:10:03", "BT_BMS2", true);
        second.set(0xD034, 42);
        // Before any connection Home reads offline, which is the baseline for the change below.
        assertEquals("offline", text(R.id.textViewDetail));
        connect();
        assertEquals("BT_BMS", text(R.id.tv_re_name));
        assertEquals("BT_BMS", text(R.id.TextviewTitle));
        // Waits up to 5 s for the detail line to move from offline to a line starting with Tx:.
        assertTrue(Host.waitFor(() -> text(R.id.textViewDetail).startsWith("Tx:"), 5000));

        // Back on Home, the user picks the other device.
        connect("BT_BMS2");
        assertEquals("BT_BMS2", text(R.id.tv_re_name));
        // This waits up to 8 s, since the value shows only after the new connection's first reads
        // come back.
        assertTrue(Host.waitFor(() -> text(R.id.textViewSOC).equals("42.0%"), 8000));
        second.close();
    }

    @Test
    public void theDeviceListOpenedWhileConnectedScansForItsPeriodAndConnects() {
        connect();
        // The device list is opened directly while already connected, and not through Home's
        // button.
        app.get().startActivity(new Intent(app.get(), DeviceListActivity.class));
        ActivityController<DeviceListActivity> list = Host.open(app, DeviceListActivity.class);
        RecyclerView devices = list.get().findViewById(R.id.recycleDevicelist);
        assertTrue(Host.waitFor(() -> rowText(devices, 0, R.id.textViewTitleLeft).equals("BT_BMS"), 5000));
        // Advancing the clock 3 s must end the scan by itself, which the empty list of LE scan
        // callbacks shows.
        Host.run(3000);
        assertTrue("the scan has ended", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        tapDevice(devices, "BT_BMS");
        assertTrue(Host.waitFor(() -> list.get().isFinishing(), 5000));
        Host.back(app, list);
    }

    @Test
    public void aDeviceWithoutTheBmsServiceConnectsAndShowsItsName() {
        bms.close();
        // withoutUart gives a device lacking the BMS service; the connection must still complete
        // and Home must show the advertised name.
        bms = new StandInBms("C4:4F:33:0A:10:05", "BT_Speaker", true).withoutUart();
        connect();
        Host.run(2000);
        assertEquals("BT_Speaker", text(R.id.tv_re_name));
    }

    @Test
    public void homesViewMadeAnewKeepsTheSoundSettingAndPollsOnceASecond() {
        RecyclerView settings = page(1).getView().findViewById(R.id.recycleSetting);
        // Row 4 of the Settings list holds the sound switch. Tapping the row first makes sure it
        // is laid out, and then its switch is clicked.
        tapRow(settings, 4);
        ((Switch) settings.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.switchRight)).performClick();
        FragmentManager fragments = app.get().getSupportFragmentManager();
        // Detaching and reattaching Home makes its view anew, and the saved isSoundOn preference
        // must still read YES afterwards.
        fragments.beginTransaction().detach(page(0)).commitNow();
        fragments.beginTransaction().attach(page(0)).commitNow();
        assertEquals("YES", PrefUtils.getString("isSoundOn", "NO", app.get()));

        connect();
        Host.run(2000);
        // The counts are taken after a 2 s settle, so the connection's first exchanges are not
        // measured.
        int sent = app.get().sendCount;
        int received = app.get().receieveCount;
        Host.run(5000);
        // Over 5 s of clock, each count may grow by at most 6, which is one more than five seconds
        // of once-a-second polling allows.
        assertTrue(app.get().sendCount - sent <= 6);
        assertTrue(app.get().receieveCount - received <= 6);
    }

    /**
     * The tall qualifier gives a screen taller than Home's page, which the grid check further down
     * needs.
     */
    @Test
    @Config(qualifiers = "w411dp-h1100dp")
    public void liveValuesFollowTheDeviceInMosAndRelayMode() {
        // Cells 0 to 15 read 3300 to 3315 mV, and 0xFFFF in cells 16 to 31 leaves them out.
        // Sixteen cells in two columns give the 8 rows checked later.
        for (int cell = 0; cell < 32; cell++) {
            bms.set(0xD000 + cell, cell < 16 ? 3300 + cell : 0xFFFF);
        }
        // The later assertions read 3300mV~3315mV, 15mV and 52.88V from this block.
        bms.set(0xD020, 3315, 3300, 16, 1, 15, 5288);
        // This block runs from 0xD026, so its fifteenth value, 80, lands at 0xD034 and is shown as
        // the 80.0% SOC. 123 shows as 12.3A, 8000 as 80000mAh, 10000 as 100000mAh and 12 as 12.0
        // cycles.
        bms.set(0xD026, 650, 650, 650, 650, 650, 650, 650, 650, 650, 0, 665, 650, 0, 123, 80, 95, 8000, 10000, 10500, 12);
        bms.set(0xD03D, 0x0001, 0);
        // The grid's Pre-charge MOS label follows this mode value, and setting 0x00A1 later
        // switches it to the relay label.
        bms.set(0xD115, 0x000D);
        connect();

        assertTrue(Host.waitFor(() -> text(R.id.textViewSOC).equals("80.0%"), 8000));
        assertTrue(Host.waitFor(() -> text(R.id.textViewVoltageValue).equals("52.88V"), 8000));
        assertEquals("12.3A", text(R.id.textViewCurrentValue));
        assertEquals("26.5℃", text(R.id.textViewTemperatureValue));
        // The Fahrenheit value follows from the Celsius one: 26.5 × 1.8 + 32 = 79.7.
        assertEquals("79.7℉", text(R.id.textViewTemperatureValueF));
        assertEquals("3300mV~3315mV", text(R.id.textViewVoltageRangeValue));
        assertEquals("15mV", text(R.id.textViewVoltageDiffValue));
        assertEquals("80000mAh", text(R.id.textViewAvailBatteryValue));
        assertEquals("12.0", text(R.id.tv_number_cycles));
        assertEquals("OK", text(R.id.textViewBatteryStatusValue));
        assertEquals(R.drawable.switchon, shownBitmap(home(R.id.imageViewChargeSwitch)));
        assertEquals(R.drawable.switchon, shownBitmap(home(R.id.imageViewDischargeSwitch)));
        RecyclerView grid = home(R.id.recyclerViewCollection);
        assertTrue(Host.waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null, 2000));
        assertEquals("80.0%", rowText(grid, 0, R.id.valueLeft));
        assertEquals("Pre-charge MOS", rowText(grid, 1, R.id.textViewTitleMiddle));
        // On a screen taller than the page above it, the grid still takes its full height: its
        // last row shows and it does not scroll inside itself.
        Host.run(1000);
        // False means that the grid cannot scroll down, so it has laid out all its rows at full
        // height.
        assertFalse(grid.canScrollVertically(1));
        assertEquals("100000mAh", rowText(grid, 5, R.id.valueLeft));

        home(R.id.buttonSwitch).performClick();
        RecyclerView cells = home(R.id.recycleCell);
        assertEquals(View.VISIBLE, cells.getVisibility());
        // Sixteen cells in two columns make eight rows.
        assertEquals(8, cells.getAdapter().getItemCount());
        assertTrue(Host.waitFor(() -> cells.findViewHolderForAdapterPosition(0) != null, 2000));
        assertEquals("3300mV  ", rowText(cells, 0, R.id.textviewStatusLeft));
        assertEquals("Balancing", rowText(cells, 0, R.id.voltageLeft));
        assertEquals("Not balancing", rowText(cells, 0, R.id.voltageRight));
        // Fifteen cells after sixteen: the last row's right half is empty.
        bms.set(0xD00F, 0xFFFF);
        cells.scrollToPosition(7);
        assertTrue(Host.waitFor(() -> rowText(cells, 7, R.id.valueRight).isEmpty() && rowText(cells, 7, R.id.valueLeft).equals(" 15"), 8000));
        assertEquals("", rowText(cells, 7, R.id.voltageRight));

        // No MOS bit set: the relays' mode, with the charge relay and the main relay closed.
        bms.set(0xD115, 0x00A1);
        // A changed SOC of 55 marks when the new frame, and with it the new mode, has been read.
        bms.set(0xD034, 55);
        assertTrue(Host.waitFor(() -> text(R.id.textViewSOC).equals("55.0%"), 8000));
        assertTrue(Host.waitFor(() -> rowText(grid, 1, R.id.textViewTitleMiddle).equals("Pre-charge relay"), 8000));
        assertEquals(R.drawable.switchon, shownBitmap(home(R.id.imageViewChargeSwitch)));
    }

    @Test
    public void aBatteryAlarmPlaysTheSoundUntilMuted() throws Exception {
        RecyclerView settings = page(1).getView().findViewById(R.id.recycleSetting);
        tapRow(settings, 4);
        ((Switch) settings.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.switchRight)).performClick();
        bms.set(0xD03C, 0x0004); // total overvoltage
        connect();

        assertTrue(Host.waitFor(() -> text(R.id.textViewBatteryStatusValue).equals("ERROR"), 8000));
        // player is a private field of Home's fragment, read by reflection to see whether the
        // alarm sound is playing. The sound plays only because the sound switch was turned on
        // first.
        Field field = page(0).getClass().getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(page(0));
        assertTrue(Host.waitFor(player::isPlaying, 5000));
        Button mute = home(R.id.buttonMute);
        assertEquals(View.VISIBLE, mute.getVisibility());
        assertEquals(R.drawable.audio, shadowOf(mute.getBackground()).getCreatedFromResId());

        // Muting swaps the icon at once. After a 1 s settle, the player must then stay stopped for
        // the full 3 s wait.
        mute.performClick();
        assertEquals(R.drawable.mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        Host.run(1000);
        assertFalse(Host.waitFor(player::isPlaying, 3000));

        // A different alarm, together with the SOC changed to 77, confirms that a new frame was
        // read while the status stays ERROR.
        bms.set(0xD03C, 0x0040); // charge over temperature
        bms.set(0xD034, 77);
        assertTrue(Host.waitFor(() -> text(R.id.textViewSOC).equals("77.0%"), 8000));
        assertEquals("ERROR", text(R.id.textViewBatteryStatusValue));
    }

    /** The D026 block's answer with the given SOC, its CRC correct or with its high byte spoiled. */
    private static String socFrame(int soc, boolean goodCrc) {
        // The frame is 55 bytes: address 1, function 3, byte count 50, fifty data bytes and two
        // CRC bytes. Byte 32 is the low byte of data word 14, which matches the SOC register
        // 0xD026 + 14 = 0xD034.
        byte[] frame = new byte[55];
        frame[0] = 1;
        frame[1] = 3;
        frame[2] = 50;
        frame[32] = (byte) soc;
        // The CRC covers every byte except the last two and is stored with its low byte first, at
        // 53.
        int crc = CommonFunction.INSTANCE.CRC_Check(frame, frame.length - 2);
        frame[53] = (byte) crc;
        frame[54] = (byte) (goodCrc ? crc >> 8 : ~(crc >> 8));
        return Utils.bytesToHexFun(frame);
    }

    /**
     * The frame goes out on com.handerstarBMS.DATA, and the clock runs 100 ms so that Home handles
     * it before the caller checks.
     */
    private void deliver(String frame) {
        Intent data = new Intent("com.handerstarBMS.DATA").setPackage(app.get().getPackageName());
        app.get().sendBroadcast(data.putExtra("TYPE", "DID_UPDATE_DATA").putExtra("DATA", frame));
        Host.run(100);
    }

    @Test
    public void aFrameWithABadCrcIsIgnored() {
        deliver(socFrame(80, true));
        assertEquals("80.0%", text(R.id.textViewSOC));
        // Home's SOC stays at 80.0%, so a frame failing its CRC changes nothing shown.
        deliver(socFrame(55, false));
        assertEquals("80.0%", text(R.id.textViewSOC));
    }

    @Test
    public void alarmDetailShowsBriefThenFullListsAndFollowsTheDevice() {
        // The 0x0100 bit in 0xD109 raises the alarm that the detail list names AFE1 communication,
        // with a count of 1.
        bms.set(0xD109, 0x0100);
        connect();
        assertTrue(Host.waitFor(() -> text(R.id.textViewBatteryStatusValue).equals("ERROR"), 8000));

        home(R.id.textViewBatteryStatusValue).performClick();
        ActivityController<AlarmDetailActivity> detail = Host.open(app, AlarmDetailActivity.class);
        RecyclerView list = detail.get().findViewById(R.id.recycleProtectInfo);
        // The brief list has 6 rows, and ten taps on row 0 in all switch it to the full list of
        // 22.
        assertEquals(6, list.getAdapter().getItemCount());
        tapRow(list, 0);
        assertEquals("AFE1 communication", rowText(list, 0, R.id.valueLeft));
        assertEquals("1", rowText(list, 0, R.id.valueMiddle));
        for (int tap = 1; tap < 10; tap++) {
            tapRow(list, 0);
        }
        assertEquals(22, list.getAdapter().getItemCount());

        bms.set(0xD109, 0);
        // Clearing the register must bring row 0's count back to 0, which shows that the open
        // screen keeps following the device.
        assertTrue(Host.waitFor(() -> rowText(list, 0, R.id.valueMiddle).equals("0"), 8000));

        detail.get().findViewById(R.id.buttonBatteryError).performClick();
        // The battery error button switches to a list of 15 rows, led by Cell overvoltage.
        assertEquals(15, list.getAdapter().getItemCount());
        assertTrue(Host.waitFor(() -> rowText(list, 0, R.id.valueLeft).equals("Cell overvoltage"), 2000));
    }

    @Test
    public void protectionRecordsShowTheCodesByNameAndResetClearsThem() {
        // These registers hold the protection records. The list names each code, three to a row,
        // and an empty slot reads None.
        bms.set(0xD103, 0x0105, 0, 0x0E06, 0, 0x0C00, 0);
        connect();
        Host.run(5000);

        home(R.id.buttonProtection).performClick();
        ActivityController<ProtectActivity> records = Host.open(app, ProtectActivity.class);
        RecyclerView list = records.get().findViewById(R.id.recycleProtectInfo);
        tapRow(list, 1);
        assertEquals("Cell overvoltage", rowText(list, 0, R.id.valueLeft));
        assertEquals("Short circuit", rowText(list, 0, R.id.valueMiddle));
        assertEquals("MOS over temperature", rowText(list, 0, R.id.valueRight));
        assertEquals("Charge overcurrent", rowText(list, 1, R.id.valueLeft));
        assertEquals("None", rowText(list, 1, R.id.valueRight));

        records.get().findViewById(R.id.buttonReset).performClick();
        // Reset must write 1 to the device's register 0x1001 within 5 s.
        assertTrue(Host.waitFor(() -> bms.get(0x1001) == 1, 5000));

        Host.back(app, records);
        // PROTECTION requests are counted at the moment the screen closes, and the count must not
        // grow over the next 4.5 s.
        long asked = sent("TYPE", "PROTECTION");
        Host.run(4500);
        assertEquals("the closed screen asks no more", asked, sent("TYPE", "PROTECTION"));
    }

    private void renameTo(String name) {
        home(R.id.tv_re_name).performClick();
        // The dialog is the latest one shown, and its field gets the name before Yes is clicked.
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.editTextName).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
    }

    @Test
    public void renameWritesTheNewNameToTheDevice() {
        connect();
        renameTo("Pack1");
        // The written name carries a BT_ prefix ahead of what was typed, so Pack1 becomes
        // BT_Pack1, and the dialog must be closed afterwards.
        assertTrue(Host.waitFor(() -> "BT_Pack1".equals(bms.writtenName()), 2000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renameWithoutTheRenameServiceSaysSo() {
        bms.close();
        // The false third argument gives a device without the rename service, so the rename cannot
        // be written.
        bms = new StandInBms("C4:4F:33:0A:10:02", "BT_PLAIN", false);
        connect();
        renameTo("Pack1");
        // Home must show a toast with exactly this text, and nothing may be written to the device.
        assertTrue(Host.waitFor(() -> "服务未找到".equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(null, bms.writtenName());
    }
}
