/*
 * Inflates the licence screen and shows the licence string resource, written in HTML, as styled
 * text.
 */
package com.elvivik.smsgateway.rest.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivik.smsgateway.rest.R;

public class LicenceFragment extends Fragment {

    private static final String TAG = "LicenceFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_licence, container, false);

        TextView tv = v.findViewById(R.id.textView);
        // Html.fromHtml turns the markup into styled spans, so tags in the resource are rendered
        // rather than shown literally.
        tv.setText(Html.fromHtml(v.getResources().getString(R.string.text_licence)));

        return v;
    }

}
