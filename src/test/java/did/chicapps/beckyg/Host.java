package did.chicapps.beckyg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Acts as the Android host where Robolectric does not: it creates AudioCacheService and sends it
 * START, starts each service the code asks for, and runs the main looper while background work
 * ends. It records the service's broadcasts.
 */
class Host {
    static final String PREFIX = "did.chicapps.beckyg.AudioCache.";
    static final String EXTRA = "did.chicapps.beckyg.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    final int startResult;
    /** Services started by the code; they are run unless runServices is false. */
    final List<Intent> started = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();
    boolean runServices = true;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        Intent start = new Intent(PREFIX + "action.START").setClass(app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create();
        service = controller.get();
        startResult = service.onStartCommand(start, 0, 1);
    }

    /** Sends the service an action such as "DOWNLOAD" with extras given as name, value pairs. */
    void send(String action, Object... extras) {
        Intent intent = new Intent(PREFIX + "action." + action).setClass(app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            }
            else if (extras[i + 1] instanceof PendingIntent) {
                intent.putExtra(EXTRA + extras[i], (PendingIntent) extras[i + 1]);
            }
            else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        service.onStartCommand(intent, 0, 2);
    }

    /** Runs started services and the main looper until condition holds; fails after 10 s. */
    void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                if (runServices) {
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The recorded broadcasts of the service with the given last part of the action. */
    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + action)) {
                result.add(intent);
            }
        }
        return result;
    }

    boolean wasStarted(Class<?> serviceClass) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    void close() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
