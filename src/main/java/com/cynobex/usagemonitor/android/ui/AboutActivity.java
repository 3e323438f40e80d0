/*
 * Sets the drawer layout as content and then wires the drawer to that layout's views, so
 * setupDrawer has to come after setContentView. The fragment then goes into the layout's
 * FragmentContainer.
 */
package com.cynobex.usagemonitor.android.ui;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.cynobex.usagemonitor.android.R;

/**
 * The drawer's About screen, showing the {@link AboutFragment}.
 */
public class AboutActivity extends NavigationDrawerActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug("AboutActivity.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_fragment_activity);
        setTitle(getString(R.string.nav_drawer_item_about));

        setupDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer), true);

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment, and replacing it again would throw away the restored one.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.FragmentContainer, new AboutFragment()).commit();
        }
    }
}
