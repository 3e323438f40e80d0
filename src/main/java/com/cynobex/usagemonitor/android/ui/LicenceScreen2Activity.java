package com.cynobex.usagemonitor.android.ui;

import android.os.Bundle;
import android.view.View;

import com.cynobex.usagemonitor.android.R;

/**
 * Shows the terms ("EXTRA_TERMS_URL") and the privacy policy ("EXTRA_PRIVACY_URL"), either of which
 * may be missing, with accept and decline buttons. The terms fill the screen and a button opens the
 * privacy policy; with no terms the privacy policy fills the screen. Results as for licence screen
 * 1.
 */
public class LicenceScreen2Activity extends LicenceScreen1Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.title_terms));

        final String privacyUrl = getIntent().getStringExtra("EXTRA_PRIVACY_URL");
        if ((privacyUrl != null) && (getIntent().getStringExtra("EXTRA_TERMS_URL") != null))
        {
            View privacyButton = findViewById(R.id.LicencePrivacyButton);
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    BrowserActivity.start(LicenceScreen2Activity.this, privacyUrl);
                }
            });
        }
    }

    @Override
    protected String getDocumentUrl()
    {
        String termsUrl = getIntent().getStringExtra("EXTRA_TERMS_URL");
        return (termsUrl != null) ? termsUrl : getIntent().getStringExtra("EXTRA_PRIVACY_URL");
    }
}
