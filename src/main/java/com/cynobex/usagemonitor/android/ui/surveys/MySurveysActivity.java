/*
 * The top-level surveys menu, with a navigation drawer and a list of three categories: half-hour
 * diaries, late-in-day questions and surveys. NavAdapter shows only the categories that
 * SurveyManager has a definition for, and draws a pending-count badge on each row. Tapping a row
 * opens the matching list screen. onStart refreshes the manager and redraws rows so the counts are
 * recomputed, and onResume rebuilds the set of visible categories.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.NavigationDrawerActivity;
import com.cynobex.usagemonitor.android.ui.Utils;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MySurveysActivity extends NavigationDrawerActivity {
  
  private ListView navList;
  private NavAdapter navAdapter;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {    
    Utils.logDebug("MySurveysActivity.onCreate");
    
    super.onCreate(savedInstanceState);

    setContentView(R.layout.my_surveys_activity);
    
    setTitle(getString(R.string.title_my_Surveys));
    
    // Pull out nav bar
    setupDrawer(
    (DrawerLayout) findViewById(R.id.drawer_layout),
    (ListView) findViewById(R.id.left_drawer),
    true);


    this.navList = (ListView)this.findViewById(R.id.MySurveysNavList);
    navList.setOnItemClickListener(navItemClickListener);
    // Candidate rows in display order; each pairs the survey type used for counting and navigation
    // with its label.
    ArrayList<Pair<SurveyType, String>> items = new ArrayList<Pair<SurveyType, String>>();
    
    items.add(new Pair<SurveyType, String>(SurveyType.TOUCHPOINTS_HALF_HOUR, getString(R.string.my_surveys_half_hour_diary_item)));
    items.add(new Pair<SurveyType, String>(SurveyType.TOUCHPOINTS_LATE_IN_DAY, getString(R.string.my_surveys_lid_questions_item)));
    items.add(new Pair<SurveyType, String>(SurveyType.ONE_TIME_SURVEY, getString(R.string.my_surveys_surveys_item)));
    
    this.navAdapter = new NavAdapter(this, items);    
    this.navList.setAdapter(navAdapter);
     
  }

  @Override
  public void onStart() {
    super.onStart();
    
    // Clean up/refresh items to catch any in progress
    SurveyManager manager = SurveyManager.getInstance();
    manager.refresh();
    
    // Redraws the existing rows so getView recomputes the badge counts, without rebuilding the set
    // of visible categories.
    navList.invalidateViews();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // If settings change or similar
    navAdapter.refreshVisibleItems();
  }
  
  private AdapterView.OnItemClickListener navItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      
      // Look the item up through the adapter, because position counts visible rows only, not the
      // full candidate list.
      Pair<SurveyType, String> item = (Pair<SurveyType, String>)navAdapter.getItem(position);
      
      // Only the three candidate types can reach this switch; the default branch does nothing.
      switch (item.first) {
      case TOUCHPOINTS_HALF_HOUR:
        Intent halfHourIntent = new Intent(MySurveysActivity.this, HalfHourDiariesActivity.class);
        startActivity(halfHourIntent);
        break;
      case TOUCHPOINTS_LATE_IN_DAY:
        Intent lidIntent = new Intent(MySurveysActivity.this, LateDayQuestionsActivity.class);
        startActivity(lidIntent);
        break;
      case ONE_TIME_SURVEY:
        Intent oneTimeIntent = new Intent(MySurveysActivity.this, SurveysActivity.class);
        startActivity(oneTimeIntent);
        break;
      default:
        break;
      }
      
    }
  };

  /**
   * Serves only the items whose type has a survey definition. visibleItems must be built by
   * refreshVisibleItems before first use, which is why the constructor calls it.
   */
  private static class NavAdapter extends BaseAdapter {
    private Context context;
    /**
     * The subset of items that have a survey definition, kept in the same order; getCount, getItem
     * and getView all index this list, not items.
     */
    private ArrayList<Pair<SurveyType, String>> visibleItems;
    private ArrayList<Pair<SurveyType, String>> items;
    private SurveyManager surveyManager;
    
    /**
     * Caches a row's title and badge views in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class NavViewHolder {
      public TextView titleView;
      public TextView badgeView;

    }

    public NavAdapter(Context context, ArrayList<Pair<SurveyType, String>> objects) {
      this.context = context;
      this.items = objects;
      this.surveyManager = SurveyManager.getInstance();
      refreshVisibleItems();
    }
    
    public void refreshVisibleItems() {
      // A new list is built on each call, and notifyDataSetChanged makes the ListView query the
      // count and rows again.
      visibleItems = new ArrayList<Pair<SurveyType, String>>();
      for (Pair<SurveyType, String> item : items) {
          if (surveyManager.hasSurveyDefinition(item.first)) {
            visibleItems.add(item);
          }
      }
      
      notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      NavViewHolder holder = null;
      
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.nav_list_item, null);
        
        holder = new NavViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.NavTextView);
        holder.badgeView = (TextView) convertView.findViewById(R.id.surveysNavBadgeText);
        convertView.setTag(holder);
        
      } else {
        holder = (NavViewHolder)convertView.getTag();
      }
      
      Pair<SurveyType, String> item = visibleItems.get(position);
      holder.titleView.setText(item.second);
      
      // A value of -1 marks the disabled state, 0 hides the badge, and any positive value is shown
      // as a number.
      int surveysPending = 0;
      switch (item.first) {
        case TOUCHPOINTS_HALF_HOUR:
          surveysPending = surveyManager.countPendingSurveys(SurveyType.TOUCHPOINTS_HALF_HOUR);
          
          // If wake/sleep setup required on sync - set to -1 so displayed as hyphen
          TouchpointsManager tpm = TouchpointsManager.getInstance();
          if (tpm.isWakeOrSleepTimeRequired()) {
            surveysPending = -1;
          }
          
          break;
          
        case TOUCHPOINTS_LATE_IN_DAY:
          surveysPending = surveyManager.countPendingSurveys(SurveyType.TOUCHPOINTS_LATE_IN_DAY);
          break;
          
        case ONE_TIME_SURVEY:
          // This row counts pending registration surveys together with one-time surveys.
          surveysPending = surveyManager.countPendingSurveys(Arrays.asList(SurveyType.REGISTRATION, SurveyType.ONE_TIME_SURVEY));
          break;
          
        default:
          break;
      }
      
      if (surveysPending < 0) {
        // Show special 'Disabled Dash' if wakeup time not set yet.
        holder.badgeView.setText(Html.fromHtml("&#8211;"));
        holder.badgeView.setVisibility(View.VISIBLE);
      } else if (surveysPending > 0) {
        // For example, 3 pending shows the text 3; the badge is set visible here because a
        // recycled row may have had it hidden.
        holder.badgeView.setText("" + surveysPending);
        holder.badgeView.setVisibility(View.VISIBLE);
      } else {
        // Hidden when nothing is pending, so the row shows only its title.
        holder.badgeView.setVisibility(View.GONE);
      }
      
      return convertView;
    }
    
    @Override
    public int getCount() {
      return visibleItems.size();
    }
    
    @Override
    public Object getItem(int i) {
      return visibleItems.get(i);
    }
    
    @Override
    public long getItemId(int i) {
      // Every row reports id 0; the click listener relies on position and getItem instead.
      return 0;
    }
    
  }
 
}
