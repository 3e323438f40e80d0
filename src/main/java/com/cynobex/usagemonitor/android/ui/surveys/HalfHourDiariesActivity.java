/*
 * Lists pending half-hour diary entries, but on each start it may redirect instead. If a wake or
 * sleep time is still needed, it opens the sleep/wake screen and closes itself. When touchpoints
 * are on and only the oldest half-hour survey should be shown, it opens the first pending instance
 * directly and closes. Otherwise it loads the half-hour list through the base class.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Arrays;
import java.util.List;

/**
 *
 * Diaries list
 *
 */
public class HalfHourDiariesActivity extends AbsSurveysListActivity {

  /// Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setTitle(getString(R.string.half_hour_diary_entries_title));
    
    TextView emptyView = (TextView)this.findViewById(R.id.emptyText);
    emptyView.setText(getString(R.string.no_surveys_empty_text, getString(R.string.diaries_string_replacement)));
  }

  @Override
  public void onStart() {
    super.onStart();

    TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();
    if (touchpointsManager.isWakeOrSleepTimeRequired()) {
      Intent intent = new Intent(HalfHourDiariesActivity.this, SleepWakeActivity.class);
      startActivity(intent);
      finish();
    } else if (touchpointsManager.isTouchpointsEnabled() && touchpointsManager.onlyShowOldestHalfHourSurvey()) {

      // Unlike loadSurveys, this path reads pending surveys without refreshing the manager first.
      SurveyManager manager = SurveyManager.getInstance();
      List<SurveyInstance> surveys = manager.getPendingSurveys(SurveyType.TOUCHPOINTS_HALF_HOUR);
      
      // With no pending entries, nothing is opened and the list is never loaded, so the empty view
      // stays on screen.
      if (surveys.size() > 0) {
        SurveyInstance instance = surveys.get(0);
        Intent intent = new Intent(this, SurveyInstanceActivity.class);
        intent.putExtra("surveyInstanceId", instance.getId());
        startActivity(intent);
        
        instance.markAsRead();
        finish();
      }
    } else {
      loadSurveys(Arrays.asList(SurveyType.TOUCHPOINTS_HALF_HOUR));
    }
  }
}
