/*
 * Stores and reads boolean, string and int values, and removes keys, in the app-private
 * SharedPreferences file named "config". Each call looks that file up again from the given
 * Context, and every write uses commit(), so the value is saved synchronously before the method
 * returns.
 */
package cn.com.evvarix.handerstarbms.Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    public static String getString(String key, String defValue, Context context) {
        // A null Context gives an empty string here rather than defValue, so the caller cannot
        // tell it apart from a stored empty string. Only this getter checks for a null Context.
        if (context == null)
            return "";
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void putInt(String key, int value, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putInt(key, value).commit();
    }

    public static int getInt(String key, int defValue, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    public static void remove(String s, Context context) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().remove(s).commit();
    }


}
