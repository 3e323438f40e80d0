/*
 * Maps the string values used in survey JSON to the QuestionType and PresentationType enums. Each
 * parser compares its input with the constants using case-sensitive String.equals and returns the
 * matching enum. Any other string is logged and rejected with a JSONException, which
 * SurveyQuestionDefinition.createFromJson lets propagate, so the whole node fails to parse.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONException;

public class SurveyTypes {
	public enum QuestionType {
		SINGLE, MULTI, INFO, NUMERIC, DATE, TEXT, TIME
	};
	public enum PresentationType {
		LIST, GRID, YES_NO, SCALE, DATE, END, TEXT, TIME
	};
	
	public final static String SURVEY_QUESTION_TYPE_SINGLE = "single";
	public final static String SURVEY_QUESTION_TYPE_MULTI = "multi";
	public final static String SURVEY_QUESTION_TYPE_INFO = "info";
	public final static String SURVEY_QUESTION_TYPE_NUMERIC = "numeric";
	/**
	 * The same "date" string, like "time", also names a presentation type; each parser only looks
	 * within its own set of constants, so the two never clash.
	 */
	public final static String SURVEY_QUESTION_TYPE_DATE = "date";
	public final static String SURVEY_QUESTION_TYPE_TEXT = "text";
	public final static String SURVEY_QUESTION_TYPE_TIME = "time";
	public final static String SURVEY_PRESENTATION_TYPE_LIST = "list";
	public final static String SURVEY_PRESENTATION_TYPE_GRID = "grid";
	public final static String SURVEY_PRESENTATION_TYPE_YES_NO = "yes_no";
	public final static String SURVEY_PRESENTATION_TYPE_SCALE = "scale";
	public final static String SURVEY_PRESENTATION_TYPE_DATE = "date";
	public final static String SURVEY_PRESENTATION_TYPE_END = "end";
	/**
	 * The TEXT presentation is written as openText, unlike the TEXT question type written as text,
	 * so "text" is rejected as a presentation type.
	 */
	public final static String SURVEY_PRESENTATION_TYPE_TEXT = "openText";
	public final static String SURVEY_PRESENTATION_TYPE_TIME = "time";
	
	public static QuestionType questionTypeFromJson(String typeStr) throws JSONException {
		QuestionType questionType;
		
		if (typeStr.equals(SURVEY_QUESTION_TYPE_SINGLE)) {
			questionType = QuestionType.SINGLE;
		} else if (typeStr.equals(SURVEY_QUESTION_TYPE_MULTI)) {
			questionType = QuestionType.MULTI;
		} else if (typeStr.equals(SURVEY_QUESTION_TYPE_INFO)) {
			questionType = QuestionType.INFO;
		} else if (typeStr.equals(SURVEY_QUESTION_TYPE_NUMERIC)) {
			questionType = QuestionType.NUMERIC;
		} else if (typeStr.equals(SURVEY_QUESTION_TYPE_DATE)) {
			questionType = QuestionType.DATE;
		} else if (typeStr.equals(SURVEY_QUESTION_TYPE_TEXT)) {
			questionType = QuestionType.TEXT;
		} else if (typeStr.equals(SURVEY_QUESTION_TYPE_TIME)) {
			questionType = QuestionType.TIME;
		} else {
			// Reached for any unmatched string, including an empty one or a differently cased
			// value such as "Single".
			UMApplication.getEnvironment().logError("SurveyQuestion createFromJson - Illegal question type " + typeStr);
			throw new JSONException("SurveyQuestion illegal question type");
		}
		
		return questionType;
	}
	
	/**
	 * Every branch either assigns a type or throws, so this method never returns null; an absent
	 * key is handled by the caller, which then keeps null.
	 */
	public static PresentationType presentationTypeFromJson(String typeStr) throws JSONException {
		PresentationType type;
		
		if (typeStr.equals(SURVEY_PRESENTATION_TYPE_LIST)) {
			type = PresentationType.LIST;
		} else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_GRID)) {
			type = PresentationType.GRID;
		} else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_YES_NO)) {
			type = PresentationType.YES_NO;
		} else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_SCALE)) {
			type = PresentationType.SCALE;
		} else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_DATE)) {
			type = PresentationType.DATE;
		}  else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_END)) {
			type = PresentationType.END;
		} else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_TEXT)) {
			type = PresentationType.TEXT;
		}else if (typeStr.equals(SURVEY_PRESENTATION_TYPE_TIME)) {
			type = PresentationType.TIME;
		} else
		{
			UMApplication.getEnvironment().logError("SurveyQuestion createFromJson - Illegal presentation type " + typeStr);
			throw new JSONException("SurveyQuestion illegal presentation type");
		}
		return type;
	}
}
