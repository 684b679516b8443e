/*
 * Settings screen with one checkbox that controls the autostart preference read by WakeupReceiver.
 * onCreateView loads the stored value, false by default, into the checkbox. Each click writes the
 * checkbox's new state back to the same preference.
 */
package com.elvivik.smsgateway.rest.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SettingsFragment";
    private CheckBox bgCheckBox;
    private MainActivity context;
    private SharedPreferences sharedPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        this.context = (MainActivity) this.getActivity();
        // Uses the default shared preferences, the same store WakeupReceiver reads at startup.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        //auto start
        boolean autostart = sharedPref.getBoolean(MainActivity.PREFERENCES_AUTOSTART, false);
        Log.d(TAG, "AUTOSTART = " + autostart);
        bgCheckBox = v.findViewById(R.id.bgCheckBox);
        bgCheckBox.setOnClickListener(this);
        // setChecked does not fire the click listener, so loading the saved value does not write
        // it back.
        bgCheckBox.setChecked(autostart);

        return v;

    }

    public void onClick(View v) {
        Log.d(TAG, "onClick");

        SharedPreferences.Editor editor = sharedPref.edit();

        // Only clicks on the autostart checkbox write a value; other views are ignored.
        if (v == bgCheckBox) {
            editor.putBoolean(MainActivity.PREFERENCES_AUTOSTART, bgCheckBox.isChecked());
            // commit writes to storage before returning, so the log below reads the value just
            // saved.
            editor.commit();
            Log.i(TAG, "AUTOSTART = " + sharedPref.getBoolean(MainActivity.PREFERENCES_AUTOSTART, false));
        }


    }
}
