package cn.com.evvarix.handerstarbms.Utility;

import android.app.Service;
import android.content.Context;
import android.os.Vibrator;

/**
 * Starts and stops the alarm vibration on the system Vibrator.
 */
public class VibratorUtil {
    private static Vibrator vibrator;

    /**
     * pattern alternates pauses and vibrations in ms; with isRepeat the pattern repeats from its
     * second entry until cancelVibrate.
     */
    public static void Vibrate(Context context, long[] pattern, boolean isRepeat) {
        vibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, isRepeat ? 1 : -1);
    }

    public static void cancelVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
