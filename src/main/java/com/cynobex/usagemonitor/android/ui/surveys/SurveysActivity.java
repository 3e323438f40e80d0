/*
 * Survey list screen that sets up the shared list activity for registration and one-time surveys.
 * Its title, drawer and empty-state button depend on whether touchpoints mode is on. With
 * touchpoints on, it skips setupDrawer and keeps the empty-state button. With touchpoints off, it
 * installs the drawer and hides that button.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Arrays;

public class SurveysActivity extends AbsSurveysListActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        if (TouchpointsManager.getInstance().isTouchpointsEnabled()) {
            setTitle(R.string.surveys_title);
        }
        else {
            setTitle(R.string.title_my_Surveys);
            setupDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer), true);
        }
        final TextView emptyView = (TextView) findViewById(R.id.emptyText);
        // The empty message is a format string whose placeholder is filled from a separate string
        // resource.
        emptyView.setText(getString(R.string.no_surveys_empty_text, getString(R.string.surveys_string_replacement)));
        
        if (!TouchpointsManager.getInstance().isTouchpointsEnabled()) {
            emptyButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() 
    {
        super.onStart();
        // Runs on every start, so the list is reloaded each time the screen becomes visible again.
        loadSurveys(Arrays.asList(SurveyDefinition.SurveyType.REGISTRATION, SurveyDefinition.SurveyType.ONE_TIME_SURVEY));
    }

}
