/*
 * Base fragment for one survey question. It reads a survey instance id from its arguments, looks
 * that instance up through SurveyManager and keeps its current question. The host activity must
 * implement SurveyAnswersListener. The listener is captured in onAttach and gets onSurveyNotFound
 * from onCreate when no instance matches the id. It gets onQuestionReady from onActivityCreated
 * once a question is loaded. Subclasses supply the answers and decide whether they are valid;
 * applyFilter does nothing unless it is overridden.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;

import java.util.List;

public abstract class SurveyQuestionFragment extends Fragment 
{
    protected String surveyId;
    protected SurveyQuestionDefinition currentQuestion;
    
    SurveyAnswersListener listener;

    public interface SurveyAnswersListener 
    {
        void onQuestionReady(SurveyQuestionFragment fragment);
        void onAnswerSaved(SurveyQuestionDefinition question, SurveyAnswerInstance answer);
        void onSurveyNotFound();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Without arguments, surveyId and currentQuestion stay null, so onQuestionReady is never
        // sent.
        if (getArguments() != null) 
        {
            surveyId = getArguments().getString("surveyId");
            
            SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId); 

            if (surveyInstance != null) {
                currentQuestion = surveyInstance.getCurrentQuestion();
            }
            else 
            {
                // listener is already set here because onAttach runs before onCreate in the
                // fragment lifecycle.
                listener.onSurveyNotFound();
            }
        }
    }
    
    
    /**
     * Replaces any earlier arguments. onCreate reads the "surveyId" key only once, so a later call
     * does not change the question already loaded.
     */
    public void setSurveyInstanceId(String surveyInstanceId) 
    {
        Bundle bundle = new Bundle();
        bundle.putString("surveyId", surveyInstanceId);
        
        setArguments(bundle);
    }
    

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try {
            listener = (SurveyAnswersListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description, so a host without the interface fails at
            // attach time and not at first use.
            throw new ClassCastException(activity.toString()
                    + " must implement AnswersFragmentListener");
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        if (currentQuestion != null) {
            listener.onQuestionReady(this);
        }
        
    }
    
	protected abstract List<SurveyAnswerInstance> getAnswers();
	protected abstract boolean isAnswerValid();
	protected void applyFilter(String filter) {}
	
}
