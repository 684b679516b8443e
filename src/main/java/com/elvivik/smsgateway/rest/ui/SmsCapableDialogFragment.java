/*
 * Warning dialog that MainFragment shows when the device cannot send SMS; it displays a fixed
 * message with one close button that only dismisses it.
 */
package com.elvivik.smsgateway.rest.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.elvivik.smsgateway.rest.R;

public class SmsCapableDialogFragment extends DialogFragment {

    private static final String TAG = "SmsCapableDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "SmsCapableDialogFragment.onCreateDialog");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.text_no_sms_capable))
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    // Left empty because an AlertDialog dismisses itself after a button press, so
                    // closing needs no code.
                    public void onClick(DialogInterface dialog, int id) {
                        //nothing
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
