/*
 * Background service that waits for a package-added broadcast naming the master app, then launches
 * that app with the ids it was started with and stops itself. onCreate registers the receiver,
 * onStartCommand stores the ids, and onDestroy unregisters it. The ids are null until
 * onStartCommand has run.
 */
package com.sylatia.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/** Waits for the master app to be installed, then opens it with the source ids and stops. */
public class MasterAppMonitorService extends Service {

    private static final String MASTER_APP = "com.multiscription.app";

    private String packageId;
    private String sdkKey;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent added) {
            // For a package: URI the scheme-specific part is the package name, so installs of any
            // other package are ignored.
            if (MASTER_APP.equals(added.getData().getSchemeSpecificPart())) {
                openMasterApp();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED intents carry a package: URI, so the filter needs this scheme to
        // match them.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        packageId = intent.getStringExtra("SOURCE_PACKAGE_ID");
        sdkKey = intent.getStringExtra("SOURCE_SDK_KEY");
        // If the process is killed, the system restarts the service with the same intent, which
        // sets the ids again.
        return START_REDELIVER_INTENT;
    }

    private void openMasterApp() {
        Intent launchApp = getPackageManager().getLaunchIntentForPackage(MASTER_APP);
        // This is null when the app has no launcher activity; the service stops either way.
        if (launchApp != null) {
            // Starting an activity from a service context needs a new task.
            launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchApp.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            launchApp.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            launchApp.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            startActivity(launchApp);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
