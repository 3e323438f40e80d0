/*
 * Builds one answer option from JSON. It needs an "id" and may have a label, image id, exclusive
 * flag and follow-up question, along with presentation settings read from the same object.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyAnswerDefinition {
	private SurveyAnswerDefinition(String answerId) {
		this.answerId = answerId;
	}
	
	public static SurveyAnswerDefinition createFromJson(JSONObject jsonObject) throws JSONException {
		// "id" is required; getString throws JSONException when it is missing.
		String answerId = jsonObject.getString("id");
		SurveyAnswerDefinition result = new SurveyAnswerDefinition(answerId);
		
		if(jsonObject.has("label")) {
			result.label = LocalisedString.createFromJson(jsonObject.getJSONObject("label"));
		}
		
		if(jsonObject.has("image")) {
			result.imageId = jsonObject.getString("image");
		}
		
		if(jsonObject.has("exclusive")) {
			result.exclusive = jsonObject.getBoolean("exclusive");
		}
		
		if(jsonObject.has("followUpQuestion")) {
			result.followUpQuestion = FollowUpQuestionDefinition.createFromJson(jsonObject.getJSONObject("followUpQuestion"));
		}
		
		// Always created, from a nested "presentationParams" or from the answer's own keys, so
		// parsed answers never have null params.
		result.presentationParams = new PresentationParams(jsonObject);
		return result;
	}
	
	private FollowUpQuestionDefinition followUpQuestion = null;

	private PresentationParams presentationParams = null;
	
    private final String answerId;
    private LocalisedString label;
    private String imageId;
    /**
     * Stays false when "exclusive" is absent. The label, imageId and followUpQuestion fields stay
     * null when their keys are missing.
     */
    private boolean exclusive;

	public PresentationParams getPresentationParams()
	{
		return presentationParams;
	}
    
    public String getAnswerId() {
		return answerId;
	}

	public LocalisedString getLabel() {
		return label;
	}

	public String getImageId() {
		return imageId;
	}

	public boolean isExclusive() {
		return exclusive;
	}
	
	public FollowUpQuestionDefinition getFollowUpQuestion(){
		return followUpQuestion;
	}
}
