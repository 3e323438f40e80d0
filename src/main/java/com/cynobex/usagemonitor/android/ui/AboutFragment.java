/*
 * Builds the about screen: it inflates its layout, fills the version line from the installed
 * package's version name, and makes the logo open the in-app browser on the vendor site. If the
 * version lookup fails, the version text keeps whatever the layout defines.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

/**
 * Shows the app version and a logo linking to the vendor's website.
 * 
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Utils.logDebug("AboutFragment.onCreateView");
        View view = inflater.inflate(R.layout.about_fragment, container, false);

        final Context context = inflater.getContext();
        String version = null;
        try {
            // Flags 0 asks only for the basic package record, which is enough to read versionName.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Utils.logDebug("AboutFragment exception getting version " + e.getMessage());
        }

        if (version != null) {
            // The resource string is a format pattern that takes the version name as its argument.
            final String formattedVersion = String.format(getString(R.string.app_status_version), version);
            final TextView versionText = (TextView) view.findViewById(R.id.VersionText);
            versionText.setText(formattedVersion);
        }

        final View logoView = view.findViewById(R.id.QuavaTix);
        logoView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Utils.logDebug("AboutFragment.onClick");

                final FragmentActivity activity = getActivity();
                // The click can arrive after the fragment is detached, when getActivity returns
                // null; then nothing opens.
                if (activity != null) {
                    BrowserActivity.start(activity, "http://www.vendor.example/");
                }
            }
        });
        return view;
    }
}
