/*
 * Updates MainActivity's status text and start/stop button when RESTService broadcasts its status.
 * It defines the three action strings RESTService uses as status values and the two extra keys it
 * fills. Online shows the URL and switches the button to stop, stopped restores the default status
 * text and the start label, and error shows the message. Every call ends by re-enabling the button
 * that MainFragment disabled when it was clicked.
 */
package com.elvivik.smsgateway.rest.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;

public class ServerStatusReceiver extends BroadcastReceiver {

    public static final String ACTION_SERVER_STATUS_ONLINE = "com.elvivik.smsgateway.rest.ACTION_SERVER_STATUS_ONLINE";
    public static final String ACTION_SERVER_STATUS_STOP = "com.elvivik.smsgateway.rest.ACTION_SERVER_STATUS_STOP";
    public static final String ACTION_SERVER_STATUS_ERROR = "com.elvivik.smsgateway.rest.ACTION_SERVER_STATUS_ERROR";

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

        // An action matching none of the three changes nothing except re-enabling the button.
        if (action.equals(ACTION_SERVER_STATUS_ONLINE)) {
            String serverURL = intent.getStringExtra(ServerStatusReceiver.MESSAGE_SERVER_URL);
            Log.d(TAG, "Server in online at " + serverURL);

            button.setText(R.string.button_stop);
            status.setText(serverURL);
        } else if (action.equals(ACTION_SERVER_STATUS_STOP)) {
            Log.d(TAG,"Server is stopped");

            button.setText(R.string.button_start);
            status.setText(R.string.server_status);
        } else if (action.equals(ACTION_SERVER_STATUS_ERROR)) {
            String errorMessage = intent.getStringExtra(ServerStatusReceiver.MESSAGE_ERROR);
            Log.d(TAG, "Error occured: " + errorMessage);

            button.setText(R.string.button_start);
            // The text is already shortened by RESTService.getError, for example to "Port in use".
            status.setText(errorMessage);
        }

        //enable button
        button.setEnabled(true);
    }
}
