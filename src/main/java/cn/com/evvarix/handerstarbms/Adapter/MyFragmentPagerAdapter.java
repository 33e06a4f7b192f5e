/*
 * Supplies a two-page pager with a home page and a notifications page. Both fragments are created
 * once in the constructor, so every getItem call for a page returns the same instance.
 */
package cn.com.evvarix.handerstarbms.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.com.evvarix.handerstarbms.ui.home.HomeFragment;
import cn.com.evvarix.handerstarbms.ui.notifications.NotificationsFragment;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private final int PAGER_COUNT = 2;
    private HomeFragment myFragment1 = null;
    private NotificationsFragment myFragment2 = null;

    public MyFragmentPagerAdapter(FragmentManager fm){
        super(fm);
        myFragment1 = new HomeFragment();
        myFragment2 = new NotificationsFragment();

    }

    @Override
    public Fragment getItem(int arg0) {
        Fragment fragment = null;
        // Only indexes 0 and 1 map to a page; any other index falls through and returns null.
        switch (arg0){
            case 0:
                fragment = myFragment1;
                break;
            case 1:
                fragment = myFragment2;
                break;
        }
        return fragment;
    }
    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

}
