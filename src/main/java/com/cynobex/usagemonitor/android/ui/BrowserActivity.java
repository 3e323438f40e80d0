package com.cynobex.usagemonitor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.cynobex.usagemonitor.android.R;

/**
 * Shows a web page, given as the "url" extra, in a {@link BrowserFragment} with a progress bar
 * above it. Home and back close it.
 */
public class BrowserActivity extends ActionBarActivity implements BrowserFragment.BrowserFragmentListener
{
    public static void start(FragmentActivity activity, String url)
    {
        activity.startActivity(newIntent(activity, url));
    }

    public static void startForResult(Activity activity, String url, int requestCode)
    {
        activity.startActivityForResult(newIntent(activity, url), requestCode);
    }

    private static Intent newIntent(Context context, String url)
    {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug("BrowserActivity.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the page itself.
        if (savedInstanceState == null)
        {
            showPage(this, getIntent().getStringExtra("url"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgress(int progress)
    {
        showProgress(this, progress);
    }

    /**
     * Loads the page in a BrowserFragment put into the activity's fragment container.
     */
    static void showPage(FragmentActivity activity, String url)
    {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        // The key BrowserFragment reads its URL from.
        args.putString("ARG_URL", url);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.FragmentContainer, fragment).commit();
    }

    /**
     * Shows the loading progress in the activity's progress bar, hiding it once the page is loaded.
     */
    static void showProgress(Activity activity, int progress)
    {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.BrowserProgressBar);
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }
}
