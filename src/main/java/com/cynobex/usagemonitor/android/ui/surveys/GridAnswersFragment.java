/*
 * Shows a survey question whose answers are laid out as rows of checkable cells inside a list,
 * with the question title and an optional instruction as a header that cannot be selected.
 * createContentView builds the list and hands the question's answers, the shared answer listener
 * and the survey instance to a SurveyAnswerGridAdapter. It then restores the answers already
 * stored for the current question, so returning to the question shows the earlier choice.
 * getAnswers and isAnswerValid read the selection back from the adapter. An optional arrow image
 * hints that more answers lie below.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionInstance;

import java.util.ArrayList;
import java.util.List;

public class GridAnswersFragment extends SurveyQuestionFragment {

    private ListView answersList;
    /**
     * Null until createContentView runs. refreshAnswers, getAnswers and isAnswerValid all test for
     * null, so they still work when onCreateView returned the placeholder view.
     */
    private SurveyAnswerGridAdapter adapter;
    protected ImageView scrollImage;

    public static GridAnswersFragment newInstance(String surveyInstanceId) {
        GridAnswersFragment fragment = new GridAnswersFragment();
        fragment.setSurveyInstanceId(surveyInstanceId);
        return fragment;
    }

    public GridAnswersFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a current question a blank placeholder view is returned and adapter stays null,
        // which the answer methods below rely on.
        return (currentQuestion != null) ? createContentView(inflater, container) : new View(this.getActivity());
    }

    private View createContentView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.grid_answers_fragment, container, false);

        answersList = (ListView) v.findViewById(R.id.answersList);

        // Disable the list dividers by drawing null
        answersList.setDivider(null);

        // Turn off the scrolling cache on older Android versions
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            answersList.setScrollingCacheEnabled(false);
            // On these versions the list draws a cached background while scrolling; turning the
            // cache off and using a transparent hint lets the fragment's background show through.
            answersList.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        }

        // set the header for the list as the question text
        final View header = inflater.inflate(R.layout.question_header_item, null);
        final TextView questionTextView = (TextView) header.findViewById(R.id.questionTextView);
        questionTextView.setText(currentQuestion.getTitle().getText(surveyId));

        TextView instructionText = (TextView) header.findViewById(R.id.hintTextView);
        LocalisedString localisedInstruction = currentQuestion.getInstruction();
        if (localisedInstruction != null) {
            instructionText.setText(localisedInstruction.getText(surveyId));
        } else {
            instructionText.setVisibility(View.GONE);
        }

        // Added before setAdapter, because older ListView versions require headers to be added
        // first. The false flag keeps the header from being selectable.
        answersList.addHeaderView(header, null, false);
        SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
        adapter = new SurveyAnswerGridAdapter(getActivity(), currentQuestion.getAnswers(), listener, currentQuestion, surveyInstance);
        answersList.setAdapter(adapter);
        // Must run after adapter is assigned, otherwise refreshAnswers does nothing.
        refreshAnswers();

        scrollImage = (ImageView) v.findViewById(R.id.scrollImage);
        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            scrollImage.setVisibility(View.VISIBLE);

            answersList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // If you are at the end of the list then don't show the scroll indicator
                    if(firstVisibleItem + visibleItemCount ==  totalItemCount) {
                        scrollImage.setVisibility(View.GONE);
                    } else {
                        scrollImage.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            scrollImage.setVisibility(View.GONE);
        }

        return v;
    }

    protected void refreshAnswers() {
        if(adapter != null) {
            SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(this.surveyId);
            // Looks up the survey's current question id rather than using currentQuestion, so this
            // relies on the fragment showing the current question.
            final SurveyQuestionInstance questionInstance = surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId());
            List<SurveyAnswerInstance> previousAnswers = questionInstance.getAnswers();
            // restoreSelection first clears every cell, so answers that are no longer stored do
            // not stay checked.
            adapter.restoreSelection(previousAnswers);
        }
    }

    @Override
    protected List<SurveyAnswerInstance> getAnswers() {
        // An empty list when no view was built, so callers never get null.
        return (adapter != null) ? adapter.getSelectedAnswers() : new ArrayList<SurveyAnswerInstance>();
    }

    @Override
    protected boolean isAnswerValid() {
        // Valid only when at least one cell is selected.
        return (adapter != null) && adapter.hasSelection();
    }
}
