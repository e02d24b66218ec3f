/*
 * Fragment that inflates the about screen and fills two text fields from format strings: a fixed
 * app version label and the serial number reported by the NeoAppServer singleton.
 */
package com.miverel.neotalk.activities.about;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miverel.neoappserver.NeoAppServer;
import com.miverel.neotalk.R;
import com.miverel.neotalk.app.MainApp;

public class About extends Fragment {

    // Required empty public constructor
    public About() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View  view = inflater.inflate(R.layout.fragment_about, container, false);

        // App Version
        TextView versionTextView = view.findViewById(R.id.text_app_version);
        // Builds the label "1.2.0 (11)" from literal values and substitutes it into the
        // app_version format string resource.
        versionTextView.setText(String.format(getString(R.string.app_version), "1.2.0" + " (" + 11 + ")"));

        // Serial Number
        NeoAppServer neoAppServer = NeoAppServer.getInstance(MainApp.getContext());
        // The server instance is fetched with the application context from MainApp rather than the
        // fragment's own context.
        String serialNumber = neoAppServer.getSerialNumber();
        TextView serialNumberTextView = view.findViewById(R.id.text_serial_number);
        serialNumberTextView.setText(String.format(getString(R.string.serial_number), serialNumber));

        return view;
    }
}
