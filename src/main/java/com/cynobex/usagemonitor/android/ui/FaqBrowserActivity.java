package com.cynobex.usagemonitor.android.ui;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.cynobex.usagemonitor.android.R;

/**
 * A drawer screen showing a web page: the "url" extra under the "title" extra. It serves both the
 * FAQ and the dashboard.
 */
public class FaqBrowserActivity extends NavigationDrawerActivity implements BrowserFragment.BrowserFragmentListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug("FaqBrowserActivity.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_fragment_activity);
        setTitle(getIntent().getStringExtra("title"));

        setupDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer), true);

        if (savedInstanceState == null)
        {
            BrowserActivity.showPage(this, getIntent().getStringExtra("url"));
        }
    }

    @Override
    public void onProgress(int progress)
    {
        BrowserActivity.showProgress(this, progress);
    }
}
