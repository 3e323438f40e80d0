package com.cynobex.usagemonitor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.quavatix.usagemonitor.android.UMApplication;

/**
 * Target of the certificate notification. It hands the root certificate the settings give
 * (rootCertificate, under the name rootCertificateName) to the system's certificate installer, and
 * hides the notification once the certificate is installed.
 */
public class CertificateInstallationActivity extends Activity {

    private static final int REQUEST_CODE_INSTALL_CERTIFICATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Invisible: the installer is all the user sees.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        AppSettings settings = UMApplication.getEnvironment().getPassiveSettings();
        Intent intent = KeyChain.createInstallIntent();
        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, settings.getString("rootCertificate").getBytes());
        intent.putExtra(KeyChain.EXTRA_NAME, settings.getString("rootCertificateName"));
        startActivityForResult(intent, REQUEST_CODE_INSTALL_CERTIFICATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            CertificateNotification.setNotificationVisible(this, false);
        }
        finish();
    }
}
