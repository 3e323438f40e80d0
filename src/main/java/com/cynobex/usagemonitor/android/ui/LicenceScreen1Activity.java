/*
 * Lays out the licence screen and hooks the two buttons to finish the activity, with or without
 * result 1. On a fresh start it loads getDocumentUrl into a BrowserFragment through
 * BrowserActivity.showPage, and page progress comes back through onProgress to the layout's
 * progress bar. A subclass can show another page by overriding getDocumentUrl, which onCreate
 * calls once the layout and buttons are in place.
 */
package com.cynobex.usagemonitor.android.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.cynobex.usagemonitor.android.R;

/**
 * Shows the licence (the "EXTRA_LICENCE_URL" page) with accept and decline buttons. Accepting
 * returns result code 1; declining or going back returns RESULT_CANCELED.
 */
public class LicenceScreen1Activity extends ActionBarActivity implements BrowserFragment.BrowserFragmentListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug(getClass().getSimpleName() + ".onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licence_activity);
        setTitle(getString(R.string.title_licence));

        findViewById(R.id.LicenceAcceptButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(1);
                finish();
            }
        });
        findViewById(R.id.LicenceDeclineButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // This is skipped after recreation, when the fragment manager restores the page by itself.
        if (savedInstanceState == null)
        {
            BrowserActivity.showPage(this, getDocumentUrl());
        }
    }

    /**
     * The page shown in the screen.
     */
    protected String getDocumentUrl()
    {
        // This is null when the extra is absent, and it is handed to the fragment as is.
        return getIntent().getStringExtra("EXTRA_LICENCE_URL");
    }

    @Override
    public void onProgress(int progress)
    {
        BrowserActivity.showProgress(this, progress);
    }
}
