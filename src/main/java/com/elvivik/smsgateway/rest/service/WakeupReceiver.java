/*
 * When its broadcast arrives and the autostart preference is on, starts RESTService on port 8080
 * while holding a wake lock; otherwise it does nothing.
 */
package com.elvivik.smsgateway.rest.service;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.elvivik.smsgateway.rest.MainActivity;

public class WakeupReceiver extends WakefulBroadcastReceiver {

    private String TAG = "WakeupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        // The preference defaults to false, so the service stays off until the checkbox in
        // SettingsFragment is ticked.
        boolean autostart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MainActivity.PREFERENCES_AUTOSTART, false);
        Log.d(TAG, "AUTOSTART = " + autostart);
        if (autostart) {
            // Start the service when autostart is enabled.
            Intent serviceIntent = new Intent(context, RESTService.class);
            serviceIntent.putExtra(RESTService.PORT, 8080);
            // startWakefulService holds a wake lock while the service is being launched, so the
            // device does not sleep before onStartCommand runs.
            startWakefulService(context, serviceIntent);
        }

    }
}
