/*
 * Checks the main screen under Robolectric in three ways. The bottom navigation and the two-page
 * pager must stay in step in both directions, and a denied Bluetooth connect permission must be
 * requested at start. The language first taken from the phone must be stored, and a stored choice
 * must win on the next launch. Most tests use the activity held by the inherited app controller,
 * and Host.run advances time so posted work runs before each assert.
 */
package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.view.Menu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.evvarix.handerstarbms.Utility.PrefUtils;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {

    @Test
    public void startsWithBothTabsAndTheBottomNavigationSwitchesPages() {
        MainActivity main = app.get();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        ViewPager pager = main.findViewById(R.id.pager);
        Menu menu = nav.getMenu();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Settings", menu.getItem(1).getTitle().toString());
        assertEquals(0, pager.getCurrentItem());

        // Selecting the second item must move the pager to page 1, and selecting home must move it
        // back.
        nav.setSelectedItemId(R.id.navigation_notifications);
        Host.run(100);
        assertEquals(1, pager.getCurrentItem());
        nav.setSelectedItemId(R.id.navigation_home);
        Host.run(100);
        assertEquals(0, pager.getCurrentItem());

        // Paging directly must also move the navigation's selection, so the two stay in step
        // whichever one the user touches.
        pager.setCurrentItem(1);
        Host.run(100);
        assertEquals(R.id.navigation_notifications, nav.getSelectedItemId());
    }

    @Test
    public void withoutTheConnectPermissionTheAppAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A fresh activity is built here instead of using app, so its start-up runs after the
        // permission has been denied.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Joins the first two menu titles with one space, for example "Home Settings", so one assert
     * checks both labels.
     */
    private static String tabs(MainActivity main) {
        Menu menu = main.<BottomNavigationView>findViewById(R.id.nav_view).getMenu();
        return menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void theFirstLaunchShowsThePhonesLanguageAndLaterStartsTheStoredOne() {
        // With the zh-rCN qualifier and nothing stored, the first launch stores "cn" and shows
        // Chinese titles on the tabs and on the first page.
        assertEquals("cn", PrefUtils.getString("language", "", app.get()));
        assertEquals("首页 设置", tabs(app.get()));
        assertEquals("首页", page(0).getView().<TextView>findViewById(R.id.TextviewTitle).getText().toString());

        PrefUtils.putString("language", "en", app.get());
        // Only the stored value changes here, so English titles on the new activity show that the
        // stored language outranks the zh-rCN locale.
        assertEquals("Home Settings", tabs(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
