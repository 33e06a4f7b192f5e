/*
 * The start: the app in its host here, Robolectric, started as Android starts it. The host readies
 * the device, the stand-in BMS advertises, and MainActivity is launched from the launcher with
 * BleService created and bound. It prints what the Home and Settings tabs show and saves the
 * screen of Home as target/home.png; it taps nothing. Run: mvn -q test -Dtest=StartApp
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cn.com.evvarix.handerstarbms.MainActivity;
import cn.com.evvarix.handerstarbms.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws IOException {
        StandInBms bms = new StandInBms("C4:4F:33:0A:10:01", "BT_BMS", true);
        MainActivity main = Host.start().get();
        Host.run(1000);

        ViewPager pager = main.findViewById(R.id.pager);
        for (int page = 0; page < 2; page++) {
            System.out.println("== " + main.getString(page == 0 ? R.string.title_home : R.string.title_notifications) + " ==");
            print(((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home's screen: target/home.png");
        bms.close();
    }

    /** Prints the text of each shown text view and button, in layout order. */
    private static void print(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
