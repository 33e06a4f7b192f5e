package cn.com.evvarix.handerstarbms;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        nav.setSelectedItemId(R.id.navigation_notifications);
        Host.run(100);
        assertEquals(1, pager.getCurrentItem());
        nav.setSelectedItemId(R.id.navigation_home);
        Host.run(100);
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(1);
        Host.run(100);
        assertEquals(R.id.navigation_notifications, nav.getSelectedItemId());
    }
}
