/*
 * Shows a free-text survey question in an edit box. The box's maximum length, hint, and single- or
 * multi-line mode come from the question's presentation parameters. Every edit is pushed to the
 * shared listener as a new answer instance carrying the whole text. When the view is built, stored
 * text for the current question is put back if it fits the current limits. getAnswers returns the
 * text only when the box is not empty, which is also the validity rule.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.views.IndicatedScrollView;
import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.PresentationParams;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpenTextAnswerFragment extends SurveyQuestionFragment {

    private EditText editText;
    /**
     * Stays NO_MAX_LENGTH unless the presentation params give a limit. restoreText also checks
     * saved values against it.
     */
    private int maxLength = PresentationParams.NO_MAX_LENGTH;
    /**
     * Multi-line is the default when the question has no presentation params.
     */
    private boolean multiline = true;

    public static OpenTextAnswerFragment newInstance(String surveyInstanceId) {
        OpenTextAnswerFragment fragment = new OpenTextAnswerFragment();
        fragment.setSurveyInstanceId(surveyInstanceId);
        return fragment;
    }

    public OpenTextAnswerFragment() {
        // Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (currentQuestion != null) ? createContentView(inflater, container) : new View(this.getActivity());
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.open_text_fragment, container, false);

        editText = (EditText) v.findViewById(R.id.edittext);

        SurveyInstance instance = SurveyManager.getInstance().getSurveyInstance(surveyId);
        PresentationParams params = currentQuestion.getPresentationParams();

        // maxLength and multiline must be set here, before restoreText runs, because it filters
        // saved values against them.
        maxLength = (params != null) ? params.getMaxFieldLength(instance) : PresentationParams.NO_MAX_LENGTH;
        LocalisedString hint = (params != null) ? params.getOpenTextInstruction(instance) : null;

        if(maxLength != PresentationParams.NO_MAX_LENGTH) {
            // LengthFilter cuts typed or pasted text at maxLength characters. With a limit of 10,
            // pasting 15 characters keeps the first 10.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }

        if(hint != null) {
            editText.setHint(hint.getText(surveyId));
        }

        if(params != null) {
            multiline = params.multiline(instance);
        }

        if(multiline) {
            // Multi-line input with room for six lines
            editText.setMinLines(6);
            editText.setSingleLine(false);
        } else {
            // Enforce we only get one line.
            editText.setMinLines(1);
            editText.setSingleLine(true);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Save the answer on every change of the text
            @Override
            public void afterTextChanged(Editable s) {
                // A fresh instance each time, carrying the full current text rather than the
                // change.
                SurveyAnswerInstance answerSelected = new SurveyAnswerInstance(currentQuestion);
                answerSelected.setTextValue(editText.getText().toString());
                listener.onAnswerSaved(currentQuestion, answerSelected);
            }
        });

        TextView questionTextView = (TextView) v.findViewById(R.id.questionTextView);
        questionTextView.setText(currentQuestion.getTitle().getText(surveyId));

        TextView instructionText = (TextView) v.findViewById(R.id.hintTextView);
        LocalisedString localisedInstruction = currentQuestion.getInstruction();
        if (localisedInstruction != null) {
            instructionText.setText(localisedInstruction.getText(surveyId));
        } else {
            instructionText.setVisibility(View.GONE);
        }

        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            IndicatedScrollView sv = (IndicatedScrollView) v.findViewById(R.id.scrollContainer);
            sv.setIconView(v.findViewById(R.id.scrollImage));
        } else {
            v.findViewById(R.id.scrollImage).setVisibility(View.INVISIBLE);
        }

        // Runs after the text watcher is attached, so a restored value also reaches the listener
        // again through afterTextChanged.
        restoreText();
        return v;
    }

    @Override
    public List<SurveyAnswerInstance> getAnswers() {
        List<SurveyAnswerInstance> results = new ArrayList<SurveyAnswerInstance>();
        // Empty text gives an empty ArrayList; otherwise the result is a fixed-size list holding
        // one answer.
        if(isAnswerValid()) {
            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(currentQuestion);
            answerInstance.setTextValue(editText.getText().toString());
            results = Arrays.asList(answerInstance);
        }
        return results;
    }

    /**
     * Reads editText, so it can only be used after createContentView has run.
     */
    @Override
    public boolean isAnswerValid() {
        // Valid when there is something in the text
        return (editText.getText().length() > 0);
    }

    protected void restoreText() {
        SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(this.surveyId);
        // Uses the survey's current question id, as GridAnswersFragment does, rather than
        // currentQuestion.
        final SurveyQuestionInstance questionInstance = surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId());
        List<SurveyAnswerInstance> previousAnswers = questionInstance.getAnswers();

        for(SurveyAnswerInstance answer : previousAnswers) {
            // Example: with maxLength 5 and single-line mode, a saved "hello" is restored, but
            // "hello!" and "a\nb" are skipped.
            String val = answer.getTextValue();
            // Skips saved values longer than the current limit. When single-line, it also skips
            // values containing a line break. If several values pass, the last one wins.
            if(((maxLength == PresentationParams.NO_MAX_LENGTH) || (val.length() <= maxLength)) && (multiline || !val.contains("\n"))) {
                editText.setText(answer.getTextValue());
            }
        }
    }
}
