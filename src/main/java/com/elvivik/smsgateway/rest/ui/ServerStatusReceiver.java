/*
 * Updates MainActivity's status text and start/stop button from broadcasts whose actions are
 * ACTION_SERVER_START, ACTION_SERVER_STOP or ACTION_SERVER_ERROR. These action strings differ from
 * the ones RESTService sends, while the two extra keys have the same values as in the service
 * package's receiver. Unlike that receiver, this one maps the raw error message to display text
 * itself. Every call ends by re-enabling the button.
 */
package com.elvivik.smsgateway.rest.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;

public class ServerStatusReceiver extends BroadcastReceiver {

    public static final String ACTION_SERVER_START = "com.elvivik.smsgateway.rest.ACTION_SERVER_START";
    public static final String ACTION_SERVER_STOP = "com.elvivik.smsgateway.rest.ACTION_SERVER_STOP";
    public static final String ACTION_SERVER_ERROR = "com.elvivik.smsgateway.rest.ACTION_SERVER_ERROR";

    public static final String MESSAGE_SERVER_URL = "com.elvivik.smsgateway.rest.MESSAGE_SERVER_URL";
    public static final String MESSAGE_ERROR = "com.elvivik.smsgateway.rest.MESSAGE_ERROR";

    private String TAG = "ServerStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");

        //findViews from mainactivity
        MainActivity mainActivity = (MainActivity) context;
        TextView status = mainActivity.findViewById(R.id.server_status);
        Button button = mainActivity.findViewById(R.id.button);

        //logic
        String action = intent.getAction();

        // Start shows the URL extra and switches the button to its stop label.
        if (action.equals(ACTION_SERVER_START)) {
            String serverURL = intent.getStringExtra(ServerStatusReceiver.MESSAGE_SERVER_URL);
            Log.d(TAG, "ACTION_SERVER_START " + serverURL);

            button.setText(R.string.button_stop);
            status.setText(serverURL);
        } else if (action.equals(ACTION_SERVER_STOP)) {
            Log.d(TAG, "ACTION_SERVER_STOP ");

            button.setText(R.string.button_start);
            status.setText(R.string.server_status);
        } else if (action.equals(ACTION_SERVER_ERROR)) {
            String errorMessage = intent.getStringExtra(ServerStatusReceiver.MESSAGE_ERROR);
            Log.d(TAG, "ACTION_SERVER_ERROR " + errorMessage);
            button.setText(R.string.button_start);
            // The raw exception message is shortened here, so an address-in-use bind failure shows
            // as "Port in use".
            status.setText(getError(errorMessage));
        }

        //enable button
        button.setEnabled(true);
    }

    /**
     * Only an exact match of the address-in-use bind message gives "Port in use"; every other
     * message gives the generic text.
     */
    private String getError(String msg) {
        String errorMsg = "Error :(";
        if (msg.equals("bind failed: EADDRINUSE (Address already in use)"))
            errorMsg = "Port in use";
        return errorMsg;
    }

}
