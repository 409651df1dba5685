package cn.zendalin.exibitour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of Android that Robolectric leaves to its caller: it opens the activity that an intent
 * resolves to in the manifest, and creates and starts each service that the app asks for.
 */
public class Host {
    /**
     * Every service created so far, across activities and tests; stopServices destroys and clears
     * them.
     */
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // Only activities whose manifest filter matches the intent; the first match is opened.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no activity for " + intent);
        }
        Class<? extends Activity> activity = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).create();
        // Android creates a service that onCreate asked for before the activity's later messages.
        startRequestedServices();
        // postCreate gets a null state, as for a fresh launch with nothing saved.
        controller.start().postCreate(null).resume().visible();
        // The window manager tells the app that its window shows, as Robolectric does not.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return controller;
    }

    /**
     * A service is created on its first request; each request then reaches its onStartCommand.
     */
    public static void startRequestedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains every pending start request, including ones made while earlier requests were
        // handled.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = null;
            // A class already created is reused, as Android keeps one instance per service.
            for (ServiceController<? extends Service> running : services) {
                if (running.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    controller = running;
                }
            }
            if (controller == null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.add(controller);
            }
            // The start id passed is the number of services created so far.
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services) {
            controller.destroy();
        }
        // Clearing lets the next open create fresh services.
        services.clear();
    }
}
