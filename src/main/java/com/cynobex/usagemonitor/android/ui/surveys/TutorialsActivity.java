/*
 * Tutorials screen that lists only the tutorials made available by the current touchpoints and
 * survey settings. onCreate binds a ListView adapter to the items field. onStart refills that same
 * list in place and notifies the adapter, so the rows follow setting changes each time the screen
 * is shown. Each item carries an action code from 0 to 3. The click listener maps that code to a
 * video (how-to or shipping) or to a generated practice survey opened in SurveyInstanceActivity.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.NavigationDrawerActivity;
import com.cynobex.usagemonitor.android.ui.VideoActivity;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.ArrayList;
import java.util.List;

public class TutorialsActivity extends NavigationDrawerActivity
{
    /**
     * The adapter is built over this same list object, so its rows change when the list is cleared
     * and refilled in place.
     */
    private List<TutorialItem> items = new ArrayList<TutorialItem>();
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tutorials_activity);
        
        setTitle(R.string.tutorials_title);
        
        setupDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer), true);

        final ListView listView = (ListView) findViewById(R.id.TutorialsNavList);
        
        // The list is still empty here; loadTutorialItems fills it from onStart.
        ListAdapter simpleTutorialsAdapter = new TutorialsNavAdapter(this, items);
        
        listView.setAdapter(simpleTutorialsAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        loadTutorialItems();
    }
    

    /**
     * Adapter that renders each TutorialItem's text in a nav_list_item row; it keeps its own
     * reference to the list for getView.
     */
    private static class TutorialsNavAdapter extends ArrayAdapter<TutorialItem>
    {
        private final Context context;
        private List<TutorialItem> items;
        
        public TutorialsNavAdapter(Context context, List<TutorialItem> objects) 
        {
            super(context, R.layout.nav_list_item, objects);
            this.context = context;
            this.items = objects;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            NavItemViewHolder viewHolder;
            
            // A row is inflated only when the ListView offers no recycled view. Its TextView is
            // cached in a holder stored as the view's tag, so recycled rows skip findViewById.
            if (convertView == null) 
            {
                LayoutInflater mLayoutInflater = LayoutInflater.from(context);  
                convertView = mLayoutInflater.inflate(R.layout.nav_list_item, parent, false);
                viewHolder = new NavItemViewHolder();
                
                viewHolder.textView = (TextView) convertView.findViewById(R.id.NavTextView);
                
                convertView.setTag(viewHolder);
            } 
            else 
            {
                viewHolder = (NavItemViewHolder) convertView.getTag();
            }
            
            // The text is set on every call, because a recycled row would otherwise still show a
            // previous item's label.
            viewHolder.textView.setText(items.get(position).text);
            
            return convertView;
        }
        
        static class NavItemViewHolder 
        {
            public TextView textView;
        }
    }

    /**
     * Plain row model holding the display text and the action code.
     */
    private static class TutorialItem 
    {
        String text;
        // Action code dispatched by itemClickListener
        int action;

        public TutorialItem(String text, int action)
        {
            this.text = text;
            this.action = action;
        }

    }
    
    /**
     * Rebuilds the list from scratch on every call and adds items in a fixed order: how-to video,
     * shipping video, half-hour practice, late-in-day practice.
     */
    private void loadTutorialItems() 
    {
        if (items == null) {
            items = new ArrayList<TutorialItem>();
        }
        else {
            items.clear();
        }
        
        TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();
        // The how-to item appears only when a tutorial video URL is set, and its label embeds the
        // app name.
        if (!TextUtils.isEmpty(touchpointsManager.getTouchPointsTutorialVideoUrl())) { 
            items.add(new TutorialItem(
                    getString(R.string.tutorials_how_to_item, getString(R.string.app_name)), 0));
        }
        
        // The shipping item needs both a loan device and a non-empty shipping video URL.
        if (touchpointsManager.isTouchpointsLoanDevice() 
                && !TextUtils.isEmpty(touchpointsManager.getTouchPointsShippingVideoUrl())) { 
            items.add(new TutorialItem(getString(R.string.tutorials_shipping_item), 1));
        }
        
        SurveyManager surveyManager = SurveyManager.getInstance();
        // Each practice item appears only if its matching survey definition exists.
        if (surveyManager.hasSurveyDefinition(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR)) {
            items.add(new TutorialItem(getString(R.string.tutorials_practice_half_hour_item), 2));
        }
        if (surveyManager.hasSurveyDefinition(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY)) {
            items.add(new TutorialItem(getString(R.string.tutorials_practice_lid_questions_item), 3));
        }
        // The list view is told that the adapter's list has changed.
        ((TutorialsNavAdapter) ((ListView) findViewById(R.id.TutorialsNavList)).getAdapter()).notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
        {
            TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();
            
            // Dispatch uses the stored action, not the row position, because missing items shift
            // positions. For example, with no video URLs but both survey definitions, row 0 holds
            // action 2 and row 1 holds action 3.
            switch (items.get(position).action) 
            {
                case 0:
                {
                    Intent howTo = new Intent(TutorialsActivity.this, VideoActivity.class);
                    String tutorialVideoUrl = touchpointsManager.getTouchPointsTutorialVideoUrl();
                    // With a null URL, VideoActivity is still started, only without data or type.
                    if (tutorialVideoUrl != null) {
                        Uri video = Uri.parse(tutorialVideoUrl);
                        howTo.setDataAndType(video, "video/mp4");
                    }
                    startActivity(howTo);
                    break;
                }
                case 1:
                {
                    Intent shipping = new Intent(TutorialsActivity.this, VideoActivity.class);
                    String shippingVideoUrl = touchpointsManager.getTouchPointsShippingVideoUrl();
                    if (shippingVideoUrl != null) {
                        Uri video = Uri.parse(shippingVideoUrl);
                        shipping.setDataAndType(video, "video/mp4");
                    }
                    startActivity(shipping);
                    break;
                }
                case 2:
                {
                    // Each tap asks the manager to generate a practice half-hour survey and passes
                    // the returned id as the "surveyInstanceId" extra for SurveyInstanceActivity.
                    String halfPracticeId = TouchpointsManager.getInstance().generatePracticeHalfHourSurvey(
                            getString(R.string.practice_half_hour_title), getString(R.string.practice_subtitle));
                    Intent halfPracticeIntent = new Intent(TutorialsActivity.this, SurveyInstanceActivity.class);
                    halfPracticeIntent.putExtra("surveyInstanceId", halfPracticeId);
                    startActivity(halfPracticeIntent);
                    break;
                }
                case 3:
                {
                    // Same flow as case 2, for the late-in-the-day practice survey.
                    String latePracticeId = TouchpointsManager.getInstance().generatePracticeLateInTheDaySurvey(
                            getString(R.string.practice_lid_questions_title), getString(R.string.practice_subtitle));
                    Intent latePracticeIntent = new Intent(TutorialsActivity.this, SurveyInstanceActivity.class);
                    latePracticeIntent.putExtra("surveyInstanceId", latePracticeId);
                    startActivity(latePracticeIntent);
                    break;
                }
             }
        }
        
    };

}
