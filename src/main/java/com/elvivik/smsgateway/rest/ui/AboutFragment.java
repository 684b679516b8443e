/*
 * Inflates the about screen and fills its version label from the installed package's versionName,
 * shown as for example "v 1.2".
 */
package com.elvivik.smsgateway.rest.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.MainActivity;
import com.elvivik.smsgateway.rest.R;

public class AboutFragment extends Fragment {

    private static final String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);

        //version
        MainActivity mainActivity = (MainActivity)getActivity();
        try {
            // Looks up the app's own package; if NameNotFoundException is thrown it is swallowed,
            // and the label keeps whatever text the layout gives it.
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            TextView versionTextView = v.findViewById(R.id.textVersion);
            versionTextView.setText("v " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }



        return v;

    }

}
