/*
 * Shows a list of pending survey instances with an empty state, and opens the one the user picks.
 * In the subclasses shown, loadSurveys is called from onStart with the survey types that screen
 * lists. It refreshes the SurveyManager and refills the surveys list, which is the same list the
 * adapter was built over, so notifyDataSetChanged is enough to redraw. Tapping a row starts
 * SurveyInstanceActivity with the instance id and marks the instance read; the adapter shows
 * unread rows in bold. While the list is empty, the layout's empty view is shown, and its button
 * opens the tutorials.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.NavigationDrawerActivity;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Survey / Diaries list
 *
 */

public class AbsSurveysListActivity extends NavigationDrawerActivity{
  
  protected ListView surveysList;
  protected Button emptyButton;
  
  /**
   * Backing list for the adapter and for the click listener, which looks rows up by position, so
   * it is updated in place rather than replaced.
   */
  private List<SurveyInstance> surveys = new ArrayList<SurveyInstance>();
  private SurveyListAdapter adapter;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.surveys_list);
    
    ActionBar actionBar = getSupportActionBar();
    // Enables the home arrow, which onOptionsItemSelected handles by finishing this screen.
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    
    surveysList = (ListView)findViewById(R.id.surveysList);
    // The ListView shows this view whenever the adapter reports no rows, which is also the case
    // before loadSurveys first runs.
    surveysList.setEmptyView(findViewById(R.id.surveysEmptyView));
    surveysList.setOnItemClickListener(surveyClickListener);
    
    TextView emptyView = (TextView)this.findViewById(R.id.emptyText);
    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.logo_standard, 0, 0);
    
    this.emptyButton = (Button)this.findViewById(R.id.emptyButton);
    emptyButton.setOnClickListener(tutorialClickListener);
    
    adapter = new SurveyListAdapter(this , surveys);
    surveysList.setAdapter(adapter);
    
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Action Bar
  /////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
    // Home closes this screen instead of navigating to a parent, so the user returns to whichever
    // activity started it.
    case android.R.id.home:
      finish();
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // List
  /////////////////////////////////////////////////////////////////////////////////////////////////
  
  protected void loadSurveys(List<SurveyType> surveyTypes) {
    SurveyManager manager = SurveyManager.getInstance();
    
    // Refreshes before reading so the pending list reflects the manager's current state.
    manager.refresh();
    
    if (this.surveys == null) {
      this.surveys = new ArrayList<>();
    } else {
      // Cleared rather than reassigned, so the ArrayAdapter, which holds this same list instance,
      // sees the new contents.
      this.surveys.clear();
    }
    
    this.surveys.addAll(manager.getPendingSurveys(surveyTypes));
    adapter.notifyDataSetChanged();
  }
  
  private class SurveyListAdapter extends ArrayAdapter<SurveyInstance> {
    private final Context context;
    List<SurveyInstance> items;

    
    public SurveyListAdapter(Context context, List<SurveyInstance> objects) {
      super(context, R.layout.surveys_list_item, objects);
      this.context = context;
      this.items = objects;
    }

    /**
     * Caches a row's subviews in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
      public TextView titleView;
      public RelativeLayout secondaryInfo;
      public TextView subtitleView;
      public TextView expiryView;

      public ViewHolder(TextView titleView, RelativeLayout secondaryInfo, TextView subtitleView, TextView expiryView) {
        this.titleView = titleView;
        this.secondaryInfo = secondaryInfo;
        this.subtitleView = subtitleView;
        this.expiryView = expiryView;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;
      ViewHolder holder = null;

      if (rowView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.surveys_list_item, parent, false);
        
        TextView titleTextView = (TextView)rowView.findViewById(R.id.SurveyTitleTextView);
        RelativeLayout secondaryInfoView = (RelativeLayout)rowView.findViewById(R.id.SecondarySurveyInfoContainer);
        TextView subTitleTextView = (TextView)rowView.findViewById(R.id.SurveySubTitletextView);
        TextView expiryTextView = (TextView)rowView.findViewById(R.id.ExpiryTextView);
         
        holder = new ViewHolder(titleTextView, secondaryInfoView, subTitleTextView, expiryTextView);
        rowView.setTag(holder);
        
      } else {
        // A recycled row already carries its holder from when it was first inflated.
        holder = (ViewHolder)rowView.getTag();
      }
      

      SurveyInstance instance = items.get(position);
      
      holder.titleView.setText(instance.getTitle());

      String subtitle = instance.getSubtitle();
      holder.subtitleView.setText(subtitle);

      String expiryText = "";
      holder.expiryView.setText(expiryText);

      // With the expiry text set to an empty string above, the secondary block is hidden exactly
      // when the subtitle is null or empty.
      if (TextUtils.isEmpty(subtitle) && TextUtils.isEmpty(expiryText)) {
        holder.secondaryInfo.setVisibility(View.GONE);
      } else {
        // Recycled rows may have been hidden before
        holder.secondaryInfo.setVisibility(View.VISIBLE);
      }
      
      // Both branches set the typeface, because a recycled row may still carry the style of a
      // previous item.
      if (instance.hasBeenRead()) {
        holder.titleView.setTypeface(null, Typeface.NORMAL);
      } else {        
        holder.titleView.setTypeface(null, Typeface.BOLD);
      }
      
      return rowView;
    }
  }
  
  private View.OnClickListener tutorialClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Intent intent = new Intent(AbsSurveysListActivity.this, TutorialsActivity.class);
      startActivity(intent);
    }
  };
  
  private AdapterView.OnItemClickListener surveyClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position matches the surveys list, because the adapter renders that same list.
      SurveyInstance surveyInstance = surveys.get(position);
      
      Intent intent = new Intent(AbsSurveysListActivity.this, SurveyInstanceActivity.class);
      intent.putExtra("surveyInstanceId", surveyInstance.getId());
      startActivity(intent);
      
      // Marked read after the survey screen is started; the title loses its bold style once the
      // list is loaded and redrawn again.
      surveyInstance.markAsRead();
    }
  };  
}
