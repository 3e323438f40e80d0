/*
 * Lists pending late-in-day touchpoint questions, with an empty message worded for questions.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;

import java.util.Arrays;

/**
 *
 * Questions list
 *
 */
public class LateDayQuestionsActivity extends AbsSurveysListActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setTitle(getString(R.string.late_day_questions_title));
    
    TextView emptyView = (TextView)this.findViewById(R.id.emptyText);
    emptyView.setText(getString(R.string.no_surveys_empty_text, getString(R.string.questions_string_replacement)));
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reloads on every start, so returning from a question shows the updated pending list.
    loadSurveys(Arrays.asList(SurveyType.TOUCHPOINTS_LATE_IN_DAY));
  }
}
