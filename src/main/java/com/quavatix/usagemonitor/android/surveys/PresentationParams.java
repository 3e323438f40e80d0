/*
 * Reads display settings for a question or answer from JSON, either from a nested
 * "presentationParams" object or from the given object itself, along with an ordered list of
 * conditional overrides that are parsed recursively as further instances. Each public getter
 * resolves against a survey instance. A condition applies when it has no expression or when
 * ConditionParser evaluates its expression as true, and the first applying condition, searched
 * depth-first, that yields a non-null value wins. If none does, the object's own value is used,
 * and after that a per-getter default. Absent keys stay null so that "unset" stays distinct from
 * explicit values such as 0 or false.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationParams {

	/**
	 * Returned by getMaxFieldLength when no length is set anywhere. It is public static and not
	 * final.
	 */
	public static int NO_MAX_LENGTH = -1;
	
	/**
	 * Each nullable field stays null when its key is absent, which lets a condition leave that
	 * value to the next condition or to the parent.
	 */
	private Integer minuteInterval = null;
	private Integer minValue = null;
	private Integer maxValue = null;
	private LocalisedString minLabel = null;
	private LocalisedString maxLabel = null;
	private LocalisedString midLabel = null;
	private Integer maxFieldLength = null;
	private Boolean multiline = null;
	private LocalisedString textInstruction = null;
	/**
	 * Each condition may carry its own conditions, and list order decides priority.
	 */
	private ArrayList<PresentationParams> conditions = new ArrayList<PresentationParams>();
	private Boolean disabled = null;
	/**
	 * Kept as the raw JSON string and only parsed when the colour is resolved.
	 */
	private String fontColor = null;
	/**
	 * A null expression makes this object apply unconditionally when a parent checks it.
	 */
	private String expression = null;
	
	/**
	 * The same constructor builds each condition from its array element, so a condition may also
	 * wrap its settings in "presentationParams". A value of the wrong type throws JSONException.
	 */
	public PresentationParams(JSONObject jsonObject) throws JSONException {
		if(jsonObject.has("presentationParams")) {
			jsonObject = jsonObject.getJSONObject("presentationParams");
		}
		
		if(jsonObject.has("minuteInterval")) {
			minuteInterval = jsonObject.getInt("minuteInterval");
		}
		if(jsonObject.has("minValue")) {
			minValue = jsonObject.getInt("minValue");
		}
		if(jsonObject.has("maxValue")) {
			maxValue = jsonObject.getInt("maxValue");
		}
		if(jsonObject.has("minLabel")) {
			minLabel = LocalisedString.createFromJson(jsonObject.getJSONObject("minLabel"));
		}
		if(jsonObject.has("maxLabel")) {			
			maxLabel = LocalisedString.createFromJson(jsonObject.getJSONObject("maxLabel"));
		}
		if(jsonObject.has("midLabel")) {
			midLabel = LocalisedString.createFromJson(jsonObject.getJSONObject("midLabel"));
		}
		if(jsonObject.has("maxFieldLength")) {
			maxFieldLength = jsonObject.getInt("maxFieldLength");
		}
		if(jsonObject.has("textInstruction")) {
			textInstruction = LocalisedString.createFromJson(jsonObject.getJSONObject("textInstruction"));
		}
		// The JSON key is "multiLine" with a capital L.
		if(jsonObject.has("multiLine")) {
			multiline = jsonObject.getBoolean("multiLine");
		}
		if(jsonObject.has("disabled")) {
			disabled = jsonObject.getBoolean("disabled");
		}		
		if(jsonObject.has("fontColor")) {
			fontColor = jsonObject.getString("fontColor");
		}		
		if(jsonObject.has("expression")) {
			expression = jsonObject.getString("expression");
		}	
		if(jsonObject.has("conditions")) {
			JSONArray array = jsonObject.getJSONArray("conditions");			
			for(int cnt=0; cnt < array.length(); cnt++) {
				JSONObject object = array.getJSONObject(cnt);
				conditions.add(new PresentationParams(object));
			}
		}
	}
	
	/**
	 * Conditions are tried in list order, each through its own resolve method, so a condition that
	 * does not set a value leaves it to the next one. This object's own value is the fallback.
	 */
	private Integer resolveMinuteInterval(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Integer minuteInterval = conditionParams.resolveMinuteInterval(surveyInstance);
				if(minuteInterval != null) {
					return minuteInterval;
				}
			}
		}
		
		// Example: own value 15 and one condition setting 5 gives 5 when that condition's
		// expression is true, and 15 otherwise.
		return minuteInterval;			
	}
	
	/**
	 * Defaults to 1 when neither a condition nor this object sets an interval.
	 */
	public int getMinuteInterval(SurveyInstance surveyInstance) {
		Integer minuteInterval = resolveMinuteInterval(surveyInstance);
		return minuteInterval != null ? minuteInterval : 1;
	}
	
	private Integer resolveMinValue(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Integer minValue = conditionParams.resolveMinValue(surveyInstance);
				if(minValue != null) {
					return minValue;
				}
			}
		}
		
		return minValue;		
	}

	/**
	 * Defaults to 0.
	 */
	public int getMinValue(SurveyInstance surveyInstance) {
		Integer minValue = resolveMinValue(surveyInstance);
		return (minValue != null ? minValue : 0);
	}

	private Integer resolveMaxValue(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Integer maxValue = conditionParams.resolveMaxValue(surveyInstance);
				if(maxValue != null) {
					return maxValue;
				}
			}
		}
		
		return maxValue;		
	}
	
	/**
	 * Also defaults to 0, so when both bounds are unset, min and max are both 0.
	 */
	public int getMaxValue(SurveyInstance surveyInstance) {
		Integer maxValue = resolveMaxValue(surveyInstance);
		return (maxValue != null ? maxValue : 0);
	}

	private LocalisedString resolveMinLabel(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				LocalisedString minLabel = conditionParams.resolveMinLabel(surveyInstance);
				if(minLabel != null) {
					return minLabel;
				}
			}
		}
		
		return minLabel;		
	}
	
	/**
	 * Falls back to an empty LocalisedString, whose getText returns "", so callers never receive
	 * null.
	 */
	public LocalisedString getMinLabel(SurveyInstance surveyInstance) {
		LocalisedString minLabel = resolveMinLabel(surveyInstance);
		if(minLabel == null) {
			minLabel = LocalisedString.emptyString();
		}		
		return minLabel;
	}

	
	private LocalisedString resolveMaxLabel(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				LocalisedString maxLabel = conditionParams.resolveMaxLabel(surveyInstance);
				if(maxLabel != null) {
					return maxLabel;
				}
			}
		}
		
		return maxLabel;		
	}
	
	public LocalisedString getMaxLabel(SurveyInstance surveyInstance) {
		LocalisedString maxLabel = resolveMaxLabel(surveyInstance);
		if(maxLabel == null) {
			maxLabel = LocalisedString.emptyString();
		}
		return maxLabel;
	}
	
	private LocalisedString resolveMidLabel(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				LocalisedString midLabel = conditionParams.resolveMidLabel(surveyInstance);
				if(midLabel != null) {
					return midLabel;
				}
			}
		}
		
		return midLabel;		
	}
	
	public LocalisedString getMidLabel(SurveyInstance surveyInstance) {
		LocalisedString midLabel = resolveMidLabel(surveyInstance);
		if(midLabel == null) {
			midLabel = LocalisedString.emptyString();
		}
		return midLabel;
	}

	private Integer resolveMaxFieldLength(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Integer maxFieldLength = conditionParams.resolveMaxFieldLength(surveyInstance);
				if(maxFieldLength != null) {
					return maxFieldLength;
				}
			}
		}
		
		return maxFieldLength;		
	}

	/**
	 * Falls back to NO_MAX_LENGTH (-1) when no length is set.
	 */
	public int getMaxFieldLength(SurveyInstance surveyInstance) {
		Integer maxFieldLength = resolveMaxFieldLength(surveyInstance);
		return (maxFieldLength != null ? maxFieldLength : NO_MAX_LENGTH);
	}

	private LocalisedString resolveOpenTextInstruction(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				LocalisedString textInstruction = conditionParams.resolveOpenTextInstruction(surveyInstance);
				if(textInstruction != null) {
					return textInstruction;
				}
			}
		}
		
		return textInstruction;		
	}
	
	public LocalisedString getOpenTextInstruction(SurveyInstance surveyInstance) {
		LocalisedString textInstruction = resolveOpenTextInstruction(surveyInstance);
		if(textInstruction == null) {
			textInstruction = LocalisedString.emptyString();
		}
		
		return textInstruction;
	}
	
	private Boolean resolveMultiline(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Boolean multiline = conditionParams.resolveMultiline(surveyInstance);
				if(multiline != null) {
					return multiline;
				}
			}
		}
		
		return multiline;		
	}

	/**
	 * Defaults to false.
	 */
	public boolean multiline(SurveyInstance surveyInstance) {
		Boolean multiline = resolveMultiline(surveyInstance);
		return (multiline != null ? multiline : false);
	}

	private Boolean resolveDisabled(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Boolean disabled = conditionParams.resolveDisabled(surveyInstance);
				if(disabled != null) {
					return disabled;
				}
			}
		}
		
		return disabled;		
	}

	/**
	 * Defaults to false.
	 */
	public boolean getDisabled(SurveyInstance surveyInstance) {
		Boolean disabled = resolveDisabled(surveyInstance);
		return (disabled != null ? disabled : false);
	}

	/**
	 * Conditions are queried through the public getFontColor, which recurses into this method. The
	 * object's own string is parsed by Color.parseColor on every call; for example "#FF0000" gives
	 * opaque red. An unrecognised string throws IllegalArgumentException.
	 */
	private Integer resolveFontColor(SurveyInstance surveyInstance) {
		for(PresentationParams conditionParams : conditions) {
			if(conditionParams.shouldApply(surveyInstance)) {
				Integer fontColor = conditionParams.getFontColor(surveyInstance);
				if(fontColor != null) {
					return fontColor;
				}
			}
		}
		
		return this.fontColor != null ? Integer.valueOf(Color.parseColor(fontColor)) : null;
	}

	/**
	 * Unlike the other getters there is no default, so null means no colour is set.
	 */
	public Integer getFontColor(SurveyInstance surveyInstance) {
		return resolveFontColor(surveyInstance);
	}
	
	/**
	 * A new parser evaluates the expression on every call, so the result follows the instance's
	 * current state. The getters only check the expressions of conditions, never the expression of
	 * the object they are called on.
	 */
	public boolean shouldApply(SurveyInstance surveyInstance) {
		if(expression == null) {
			return true;
		}
		else {
			ConditionParser conditionParser = new ConditionParser(surveyInstance, expression);
			return conditionParser.conditionIsTrue();
		}
	}
}
