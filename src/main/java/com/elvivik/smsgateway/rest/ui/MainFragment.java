/*
 * Main screen with one button whose current label decides whether a click starts or stops the
 * server. Starting checks permissions and SMS capability, then starts RESTService if needed and
 * binds it through MainActivity's shared mBound flag, mService field and mConnection. Stopping
 * calls stopService on the bound service and unbinds. The button is disabled during either change
 * and is re-enabled when ServerStatusReceiver gets the service's next status broadcast.
 */
package com.elvivik.smsgateway.rest.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;
import com.elvivik.smsgateway.rest.service.RESTService;

public class MainFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MainFragment";
    private MainActivity context;
    private Button button;
    TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // Assumes the inflated view's context is the MainActivity whose binding state this
        // fragment shares.
        this.context = (MainActivity) v.getContext();

        button = v.findViewById(R.id.button);
        button.setOnClickListener(this);

        status = v.findViewById(R.id.server_status);

        // When the view is recreated while already bound, the service is asked to broadcast again
        // so the button and status reflect the live server and not the layout defaults.
        if (context.mBound && (context.mService != null)) {
            context.mService.broadcastStatus();
        }

        return v;

    }

    public void onClick(View v) {
        Log.d(TAG, "onClick" + button.getText().toString());

        // The button label serves as the state, so these resource strings must match the labels
        // ServerStatusReceiver sets.
        if (button.getText().toString().equals(getResources().getString(R.string.button_start))) {
            Log.d(TAG, "command: start server");

            if (context.arePermissionsGranted()) {
                // Check whether the device can send SMS.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                boolean isSmsCapable;

                // API 21 and later ask the telephony service directly; older versions count a
                // ready SIM as able to send SMS.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    isSmsCapable = tm.isSmsCapable();
                    Log.d(TAG, ">= LOLLIPOP isSmsCapable = " + isSmsCapable);
                } else {
                    if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        isSmsCapable = true;
                    } else {
                        isSmsCapable = false;
                    }
                    Log.d(TAG, "< LOLLIPOP isSmsCapable = " + isSmsCapable);
                }

                // The dialog is only a warning, and the start continues regardless.
                if (!isSmsCapable) {
                    DialogFragment dialog = new SmsCapableDialogFragment();
                    dialog.show(context.getSupportFragmentManager(), "about");
                }

                if (!context.mBound) {
                    //disable button
                    button.setEnabled(false);

                    // mBound is set before binding so further clicks cannot bind twice; mService
                    // is filled in later through mConnection.
                    context.mBound = true;
                    Intent intent = new Intent(context, RESTService.class);
                    //port hardcoded here
                    intent.putExtra(RESTService.PORT, 8080);
                    //only start service if not already started:
                    if (!context.findExistingRESTService(false))
                        context.startService(intent);
                    // BIND_AUTO_CREATE creates the service if it is not running, so the bind works
                    // even when startService was skipped.
                    context.bindService(intent, context.mConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } else if (button.getText().toString().equals(getResources().getString(R.string.button_stop))) {
            Log.d(TAG, "command: stop server");

            // Stopping does nothing unless this activity holds a binding.
            if (context.mBound) {
                //disable button
                button.setEnabled(false);

                context.mBound = false;
                // The server is stopped and its status broadcast before unbinding; mService is
                // cleared last so it is not used once unbound.
                context.mService.stopService();
                context.unbindService(context.mConnection);
                context.mService = null;
            }
        }
    }
}
