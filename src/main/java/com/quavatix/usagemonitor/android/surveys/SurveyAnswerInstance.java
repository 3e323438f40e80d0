/*
 * Holds one recorded answer: an optional chosen answer id, a text value and an integer value, plus
 * a wake-time flag fixed at creation. Dates and times are stored as text through SurveyDateUtils
 * and are only written or read when the given presentation type matches. serialiseToJson and
 * createFromJson use the same keys, so an answer can be saved and restored.
 */
package com.quavatix.usagemonitor.android.surveys;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyAnswerInstance {

	/**
	 * Copies the question's wake-time flag. The field is final, so it cannot change later.
	 */
	public SurveyAnswerInstance(SurveyQuestionDefinition questionDefinition) {
		wakeTime = questionDefinition.isWakeTime();
	}

	private SurveyAnswerInstance(boolean isWakeTime) {
		wakeTime = isWakeTime;
	}
	
	/**
	 * A missing key leaves its field null, and a missing "isWakeTime" means false.
	 */
	public static SurveyAnswerInstance createFromJson(JSONObject jsonObject) throws JSONException{
		boolean isWakeTime = false;
		if(jsonObject.has("isWakeTime")){
			isWakeTime = jsonObject.getBoolean("isWakeTime");
		}
		SurveyAnswerInstance result = new SurveyAnswerInstance(isWakeTime);
		
		if(jsonObject.has("id")) {	
			result.answerId = jsonObject.getString("id");
		}
		
		if(jsonObject.has("valueText")) {
			result.textValue = jsonObject.getString("valueText");
		}

		if(jsonObject.has("valueInt")) {
			result.integerValue = jsonObject.getInt("valueInt");
		}
		
		return result;
	}
	
	/**
	 * Writes only the fields that are set, and writes "isWakeTime" only when it is true. Passing
	 * the result back to createFromJson therefore restores the same state.
	 */
	protected JSONObject serialiseToJson(boolean forDgp) throws JSONException {
		JSONObject data = new JSONObject();
		if(answerId != null) {
			data.put("id", answerId);
		}
		if(textValue != null) {
			data.put("valueText", textValue);
		}
		if(integerValue != null) {
			data.put("valueInt", integerValue.intValue());
		}
		if(wakeTime) {
			data.put("isWakeTime", wakeTime);
		}

		return data;
	}
	
	private final boolean wakeTime;
	private String answerId;
	private String textValue;
	private Integer integerValue;
	
	public void setAnswerId(String answerId) {
		this.answerId = answerId;
	}
    
	public String getAnswerId() {
		return answerId;
	}

	public void setTextValue(String val) {
		textValue = val;
	}
	
	/**
	 * Unless the type is DATE the call does nothing and the existing text value is kept.
	 */
	public void setDateValue(Calendar val, SurveyTypes.PresentationType presentationType) {
		if(presentationType == SurveyTypes.PresentationType.DATE) {
			textValue = SurveyDateUtils.formatDate(val);
		}
	}
	
	/**
	 * Unless the type is TIME the call does nothing and the existing text value is kept.
	 */
	public void setTimeValue(Calendar val, SurveyTypes.PresentationType presentationType) {
		if(presentationType == SurveyTypes.PresentationType.TIME) {
			textValue = SurveyDateUtils.formatTime(val);
		}
	}
   
	public String getTextValue() {
		return textValue;
	}

    /**
     * Returns null for any type other than TIME; otherwise the stored text is parsed by
     * SurveyDateUtils.
     */
    public Calendar getTimeValue(SurveyTypes.PresentationType presentationType) {
    	Calendar result = null;
    	
    	if(presentationType == SurveyTypes.PresentationType.TIME) {
    		result = SurveyDateUtils.parseTime(textValue); 
    	}
    	
    	return result; 
    }
    
    public Calendar getDateValue(SurveyTypes.PresentationType presentationType) {
    	Calendar result = null;
    	
    	if(presentationType == SurveyTypes.PresentationType.DATE) {
    		result = SurveyDateUtils.parseDate(textValue); 
    	}
    	return result; 	
    }
    
    public void setIntegerValue(int val) {
		integerValue = val;		
	}
	
	/**
	 * Returns -1 when no integer was ever set, which reads the same as a stored -1.
	 */
	public int getIntegerValue() {
		return integerValue != null ? integerValue : -1;		
	}
	
	public boolean isWakeTime() {
		return wakeTime;
	}
	
}
