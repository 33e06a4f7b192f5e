/*
 * Stand-in for the Android device that hosts the app, on Robolectric: the user's permission
 * grants, Bluetooth switched on, a media player that plays the app's alarm sound, the system's
 * binding of the app's services, its launcher and its activity stack. The start and the tests
 * use it; robolectric.properties puts its Bindings in place of Robolectric's.
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cn.com.evvarix.handerstarbms.Bluetooth.BleService;
import cn.com.evvarix.handerstarbms.Bluetooth.GattService;
import cn.com.evvarix.handerstarbms.MainActivity;

public final class Host {
    private Host() {
    }

    /** Readies the device, then launches the app as its launcher does. */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        bind(shadowApp, app, BleService.class);
        bind(shadowApp, app, GattService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Bluetooth is on, so the system grants the app's request to switch it on at once.
        Intent request = shadowApp.getNextStartedActivity();
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.getAction())) {
            Shadows.shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null);
        }
        return main;
    }

    /** Creates the service, and hands its binder to whoever binds to it. */
    private static void bind(ShadowApplication shadowApp, Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * The system's bindings, one per connection as on Android: a bindService by a connection that
     * is bound already connects nothing again, and after unbindService a new bind connects anew.
     * Robolectric's own connects on every call.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Bindings extends ShadowContextImpl {
        private final Set<ServiceConnection> bound = new HashSet<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return !bound.add(connection) || super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            bound.remove(connection);
            super.unbindService(connection);
        }
    }

    /** Opens the activity that the app started last, over the one that started it. */
    public static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException(type.getSimpleName() + " was not started, but " + intent);
        }
        from.pause();
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        return opened;
    }

    /** Closes opened, finished or not, and brings back the one below it. */
    public static void back(ActivityController<?> below, ActivityController<?> opened) {
        opened.pause();
        below.restart().resume();
        opened.stop().destroy();
    }

    /** Lets millis pass, on the app's clock and on the real one alike. */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 10) {
            step();
        }
    }

    /** Lets time pass until done holds, for millis at most; tells whether it holds. */
    public static boolean waitFor(BooleanSupplier done, long millis) {
        for (long passed = 0; passed < millis; passed += 10) {
            if (done.getAsBoolean()) {
                return true;
            }
            step();
        }
        return done.getAsBoolean();
    }

    private static void step() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
