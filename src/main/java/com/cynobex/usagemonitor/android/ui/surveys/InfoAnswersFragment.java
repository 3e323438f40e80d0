/*
 * Shows an information-only survey step: the question title as body text inside a scroll
 * container, with no input. It always reports itself valid. getAnswers returns one answer instance
 * built from the question, with nothing else set on it.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.views.IndicatedScrollView;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.util.Arrays;
import java.util.List;

public class InfoAnswersFragment extends SurveyQuestionFragment {

    public static InfoAnswersFragment newInstance(String surveyInstanceId) {
        InfoAnswersFragment fragment = new InfoAnswersFragment();
        fragment.setSurveyInstanceId(surveyInstanceId);
        return fragment;
    }

    public InfoAnswersFragment() {
        // Required to be an empty ctor for the framework
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a current question a blank placeholder view is returned instead.
        return (currentQuestion != null) ? createContentView(inflater, container) : new View(getActivity());
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.info_answers_fragment, container, false);
        TextView infoTextView = (TextView) v.findViewById(R.id.infoTextView);
        infoTextView.setText(currentQuestion.getTitle().getText(surveyId));

        // Show the scroll indicator only when enabled
        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            IndicatedScrollView sv = (IndicatedScrollView) v.findViewById(R.id.scrollContainer);
            // The scroll view is given the arrow image to manage. When the indicator is off, the
            // image is made INVISIBLE rather than GONE, so it still takes up its space.
            sv.setIconView(v.findViewById(R.id.scrollImage));
        } else {
            v.findViewById(R.id.scrollImage).setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    public List<SurveyAnswerInstance> getAnswers() {
        SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);
        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return Arrays.asList(answerInstance);
    }

    @Override
    public boolean isAnswerValid() {
        // Info questions are always valid
        return true;
    }
}
