package com.cynobex.usagemonitor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

/**
 * Target of the VPN-permission notification. It starts the intent the notification carries under
 * the key UMApplicationResources names, which asks the user for the VPN permission again, and
 * closes.
 */
public class ActivateVpnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Invisible: the permission prompt is all the user sees.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        UMApplicationResources resources = ((UMApplication) getApplication()).getApplicationResources();
        Intent activateVpnIntent = getIntent().getParcelableExtra(resources.getVpnPermissionNotificationIntentKey());
        startActivity(activateVpnIntent);
        finish();
    }
}
