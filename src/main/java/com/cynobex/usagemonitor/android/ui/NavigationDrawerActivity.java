/*
 * Base activity that adds an optional navigation drawer to subclasses. A subclass calls
 * setupDrawer after setContentView; it builds a list of DrawerItem entries from application
 * settings, binds it through DrawerAdapter and attaches an ActionBarDrawerToggle. The
 * drawerEnabled flag is set only when that setup completes, and every later drawer call checks it,
 * so a subclass that skips setup or gets the locked branch acts as a plain action-bar activity. A
 * tap on an item closes the drawer and, 250 ms later, starts the chosen screen or a browser
 * activity with title and url extras.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.debug.DebugActivity;
import com.cynobex.usagemonitor.android.ui.surveys.MySurveysProxyActivity;
import com.cynobex.usagemonitor.android.ui.surveys.TutorialsActivity;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerActivity extends ActionBarActivity {

    /**
     * This same list object is handed to the adapter, so buildDrawerItems clears and refills it in
     * place rather than replacing it, which keeps the adapter's view of it current.
     */
    private List<DrawerItem> drawerItems;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private DrawerAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Title saved when the drawer opens and restored when it closes; it stays null until the first
     * open, and the close handler skips the restore in that case.
     */
    private CharSequence savedTitle;

    private boolean drawerEnabled = false;

    protected void setupDrawer(DrawerLayout drawerLayout, ListView drawerListView, boolean menuVisible) {

        // When UiDefaults.getDefaultValue() returns 1 the drawer is only locked closed. No fields
        // are stored, menuVisible is ignored and drawerEnabled stays false, so all the guarded
        // methods do nothing.
        if (UiDefaults.getDefaultValue() == 1) {

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        } else {

            this.drawerLayout = drawerLayout;
            this.drawerListView = drawerListView;

            buildDrawerItems();

            drawerAdapter = new DrawerAdapter(this, drawerItems);
            this.drawerListView.setAdapter(drawerAdapter);

            this.drawerListView.setOnItemClickListener(new ItemClickListener());

            // While the drawer is open the action bar shows the app name, and both callbacks
            // invalidate the options menu so it can be rebuilt for the new state.
            drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close) {
                public void onDrawerClosed(View view) {
                    supportInvalidateOptionsMenu();    // creates call to onPrepareOptionsMenu()
                    if (savedTitle != null) {
                        setTitle(savedTitle);
                    }
                }

                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();    // creates call to onPrepareOptionsMenu()
                    savedTitle = getTitle();
                    setTitle(R.string.app_name);
                }
            };

            this.drawerLayout.setDrawerListener(this.drawerToggle);

            // Set only after drawerToggle exists, because every guarded method dereferences the
            // toggle or the layout.
            drawerEnabled = true;

            // Called last because setNavigationDrawerVisible does nothing until drawerEnabled is
            // true.
            setNavigationDrawerVisible(menuVisible);
        }
    }

    protected boolean isDrawerOpen() {

        if (drawerEnabled) {
            return drawerLayout.isDrawerOpen(drawerListView);
        } else {
            return false;
        }
    }

    protected void setNavigationDrawerVisible(boolean visible){

        if(drawerEnabled){

            Utils.logDebug("NavigationDrawerActivity.setNavigationDrawerVisible " + visible);

            // Hiding the drawer locks it closed, which also blocks opening it by a swipe from the
            // edge, not just from the icon.
            if(visible){
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            else{
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            // The home/up affordance and the drawer icon follow the same flag, so a hidden drawer
            // leaves no home button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
            getSupportActionBar().setHomeButtonEnabled(visible);

            drawerToggle.setDrawerIndicatorEnabled(visible);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        if (drawerEnabled) {

            // syncState must come after super.onPostCreate so the indicator matches the drawer's
            // restored open or closed state.
            drawerToggle.syncState();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (drawerEnabled) {

            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (drawerEnabled) {

            // The toggle consumes home taps to open or close the drawer; any other item falls
            // through to the superclass.
            if (drawerToggle.onOptionsItemSelected(item)) {

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Items are added in a fixed order, with some depending on settings. For example, with surveys
     * on, touchpoints off, only a FAQ URL set, help off and no dev server, the list is Status, My
     * Surveys, FAQs, Settings, About, and position 2 maps to the FAQ action.
     */
    protected void buildDrawerItems() {

        if (drawerItems == null) {

            drawerItems = new ArrayList<DrawerItem>();
        } else {

            drawerItems.clear();
        }

        UsageMonitorApplication umApplication = (UsageMonitorApplication) getApplication();

        drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_DASHBOARD, getString(R.string.nav_drawer_item_status), R.drawable.ic_dashboard));
        if (umApplication.isSurveysEnabled()) {
            drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_SURVEYS, getString(R.string.nav_drawer_item_my_surveys), R.drawable.ic_surveys));

            // Tutorials can appear only when surveys are enabled, because this check is nested
            // inside the surveys branch.
            if (TouchpointsManager.getInstance().isTouchpointsEnabled()) {
                drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_TUTORIALS, getString(R.string.tutorials_title), R.drawable.ic_tutorial));
            }
        }

        if (!TextUtils.isEmpty(umApplication.getDashboardUrl())) {
            String dashboardTitle = umApplication.getDashboardLabel();
            // An empty dashboard label falls back to the view_my_data string; openDashboard
            // applies the same rule so the item and the page title match.
            if (dashboardTitle.length() <= 0) {
                dashboardTitle = umApplication.getString(R.string.view_my_data);
            }
            drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_DASHBOARD_URL, dashboardTitle, R.drawable.data));
        }

        if (!TextUtils.isEmpty(umApplication.getFaqUrl())) {
            drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_FAQS, getString(R.string.nav_drawer_item_faqs), R.drawable.ic_faq));
        }
        drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_SETTINGS, getString(R.string.nav_drawer_item_settings), R.drawable.ic_settings));
        if (umApplication.helpEnabled()) {
            drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_HELP, getString(R.string.nav_drawer_item_help), R.drawable.ic_help));
        }
        drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_ABOUT, getString(R.string.nav_drawer_item_about), R.drawable.ic_about));

        if(UMApplication.isUsingDevServer()){

            drawerItems.add(new DrawerItem(DrawerItem.ACTION_OPEN_DEBUG, "Debug", R.drawable.nav_drawer_debug));
        }

        // The adapter is still null on the first call from setupDrawer, because it is created
        // after the items. Later calls refresh the list that is already shown.
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The action codes are what ItemClickListener switches on. ACTION_OPEN_DASHBOARD starts
     * MainActivity, while ACTION_OPEN_DASHBOARD_URL opens the web dashboard.
     */
    private class DrawerItem {

        public static final int ACTION_OPEN_DASHBOARD = 0;
        public static final int ACTION_OPEN_SURVEYS = 1;
        public static final int ACTION_OPEN_HELP = 2;
        public static final int ACTION_OPEN_FAQS = 3;
        public static final int ACTION_OPEN_SETTINGS = 4;
        public static final int ACTION_OPEN_ABOUT = 5;
        public static final int ACTION_OPEN_DEBUG = 6;
        public static final int ACTION_OPEN_TUTORIALS = 7;
        public static final int ACTION_OPEN_DASHBOARD_URL = 8;

        public int action;
        public String label;
        public int iconResource;

        public DrawerItem(int action, String label, int iconResource) {

            this.action = action;
            this.label = label;
            this.iconResource = iconResource;
        }
    }

    private class ItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // The action is read right away and captured as a final int, so the delayed runnable
            // does not depend on the position or the list later.
            final int action = drawerItems.get(position).action;

            drawerLayout.closeDrawer(drawerListView);

            // The Handler is created on the UI thread that delivers the click, so the runnable
            // runs there 250 ms after the drawer starts closing.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // An action with no matching case, which none of the built items has, does
                    // nothing.
                    switch (action) {
                        case DrawerItem.ACTION_OPEN_SURVEYS:
                            launchActivity(MySurveysProxyActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_HELP:
                            launchActivity(MainHelpActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_ABOUT:
                            launchActivity(AboutActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_FAQS:
                            openFaq();
                            break;

                        case DrawerItem.ACTION_OPEN_DASHBOARD:
                            launchActivity(MainActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_SETTINGS:
                            launchActivity(SettingsActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_DEBUG:
                            launchActivity(DebugActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_TUTORIALS:
                            launchActivity(TutorialsActivity.class);
                            break;

                        case DrawerItem.ACTION_OPEN_DASHBOARD_URL:
                            openDashboard();
                            break;
                    }

                }
            }, 250);

        }

    }

    /**
     * Static, so it holds its own context reference instead of reaching the outer activity.
     */
    private static class DrawerAdapter extends ArrayAdapter<DrawerItem> {

        private final Context context;
        private List<DrawerItem> items;

        public DrawerAdapter(Context context, List<DrawerItem> objects) {

            super(context, R.layout.navigation_drawer_list_item, objects);

            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Recycled rows reuse the ViewHolder stored in the tag, which skips a findViewById
            // call on each bind.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.drawerTextView);
                convertView.setTag(viewHolder);

            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.titleView.setText(items.get(position).label);
            // The icon is drawn to the left of the label; the zeros mean there is no drawable on
            // the other three sides.
            viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconResource, 0, 0, 0);

            return convertView;
        }

        static class ViewHolder {

            public TextView titleView;
        }

    }

    private void openFaq() {

        UsageMonitorApplication umApplication = (UsageMonitorApplication) getApplication();
        Intent browserIntent = new Intent(this, FaqBrowserActivity.class);
        // CLEAR_TOP means that if the browser activity is already in the task, the activities
        // above it are removed instead of another copy being stacked.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        browserIntent.putExtra("title", getString(R.string.nav_drawer_item_faqs));
        browserIntent.putExtra("url", umApplication.getFaqUrl());
        startActivity(browserIntent);
    }

    private void openDashboard() {

        UsageMonitorApplication umApplication = (UsageMonitorApplication) getApplication();
        // The dashboard reuses the FAQ browser activity, which differs only in its title and url
        // extras.
        Intent browserIntent = new Intent(this, FaqBrowserActivity.class);

        String dashboardTitle = umApplication.getDashboardLabel();
        if (dashboardTitle.length() <= 0) {
            dashboardTitle = umApplication.getString(R.string.view_my_data);
        }
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        browserIntent.putExtra("title", dashboardTitle);
        browserIntent.putExtra("url", umApplication.getDashboardUrl());
        startActivity(browserIntent);
    }

    private void launchActivity(Class<?> cls) {

        Intent intent = new Intent(this, cls);
        // Together with CLEAR_TOP, a target already in the task is brought forward with the
        // activities above it removed, and it gets the intent through onNewIntent instead of being
        // recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
