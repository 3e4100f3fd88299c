/*
 * On boot completion, asks the system to rebind MediaMonitorService as a notification listener on
 * API 24 and later, or starts it as a plain service on older versions; failures are only logged.
 */
package com.renvevia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BTMusicBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, leaves the receiver doing nothing.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        Log.i(TAG, "Boot completed received, requesting MediaMonitorService rebind");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind(
                        new ComponentName(context, MediaMonitorService.class));
            } else {
                context.startService(new Intent(context, MediaMonitorService.class));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to rebind/start service on boot: " + e.getMessage());
        }
    }
}
