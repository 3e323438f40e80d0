package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extra question shown under a selected answer, such as a free-text box. It is parsed like a
 * question node but is not part of the survey's node tree.
 */
public class FollowUpQuestionDefinition {

	private final SurveyTypes.QuestionType questionType;
	private final SurveyTypes.PresentationType presentationType;
	private final PresentationParams presentationParams;

	private FollowUpQuestionDefinition(SurveyTypes.QuestionType questionType, SurveyTypes.PresentationType presentationType, PresentationParams presentationParams) {
		this.questionType = questionType;
		this.presentationType = presentationType;
		this.presentationParams = presentationParams;
	}

	/**
	 * "questionType" is required; "presentationType" stays null when missing. Presentation params
	 * are read from "presentationParams" or from the object's own keys.
	 */
	public static FollowUpQuestionDefinition createFromJson(JSONObject json) throws JSONException {
		SurveyTypes.QuestionType questionType = SurveyTypes.questionTypeFromJson(json.getString("questionType"));
		SurveyTypes.PresentationType presentationType = null;
		if (json.has("presentationType")) {
			presentationType = SurveyTypes.presentationTypeFromJson(json.getString("presentationType"));
		}
		return new FollowUpQuestionDefinition(questionType, presentationType, new PresentationParams(json));
	}

	public SurveyTypes.QuestionType getQuestionType() {
		return questionType;
	}

	public SurveyTypes.PresentationType getPresentationType() {
		return presentationType;
	}

	public PresentationParams getPresentationParams() {
		return presentationParams;
	}
}
