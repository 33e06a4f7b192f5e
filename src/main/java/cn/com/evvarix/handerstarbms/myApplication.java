package cn.com.evvarix.handerstarbms;

import android.app.Application;

/**
 * The application, and the state that the screens share through it: the chosen device and the
 * outcome of GattService's last write.
 */
public class myApplication extends Application {
    public static String bleMac = "";
    public static String bleName = "";
    public static String devName = "";
    public static boolean sendStatus;
}
