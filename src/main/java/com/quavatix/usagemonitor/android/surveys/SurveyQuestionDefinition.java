/*
 * Builds an immutable question definition from one survey JSON node and exposes its parts through
 * getters. createFromJson reads the required questionType, id and title, where org.json throws
 * JSONException if any is missing. It also reads the optional presentationType, instruction,
 * isWakeTime and answers. It then takes a question index from the owning SurveyDefinition and
 * attaches PresentationParams built from the same node. Parsing changes that SurveyDefinition as a
 * side effect, so nodes must be parsed in the order their indexes are meant to follow.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionDefinition extends SurveyNode {

	private final SurveyTypes.QuestionType questionType;
	private final SurveyTypes.PresentationType presentationType;
	private final String questionId;
	private final LocalisedString title;
	private final LocalisedString instruction;
	private final boolean isWakeTime;
	/**
	 * Not final because createFromJson fills it in after the constructor has run; a definition
	 * built through the constructor alone leaves it null.
	 */
	private PresentationParams presentationParams;
	private final int questionIndex;
	private final SurveyAnswerDefinition[] answers;
	
	protected SurveyQuestionDefinition(SurveyTypes.QuestionType questionType, SurveyTypes.PresentationType presentationType, String id, LocalisedString title, LocalisedString instruction, boolean isWakeTime, int questionIndex, SurveyAnswerDefinition[] answers) {
		super(NodeType.QUESTION);
		this.questionType = questionType;
		this.presentationType = presentationType;
		this.questionId = id;
		this.title = title;
		this.instruction = instruction;
		this.isWakeTime = isWakeTime;
		this.questionIndex = questionIndex;
		this.answers = answers;
	}

	public static SurveyQuestionDefinition createFromJson(SurveyDefinition surveyDefinition, JSONObject nodeJson) throws JSONException {
		
		SurveyTypes.QuestionType questionType = SurveyTypes.questionTypeFromJson(nodeJson.getString("questionType"));
		// Stays null when the node has no presentationType, and getPresentationType then returns
		// null.
		SurveyTypes.PresentationType presentationType = null;
		
		if (nodeJson.has("presentationType")) {
			presentationType = SurveyTypes.presentationTypeFromJson(nodeJson.getString("presentationType"));
		} 
		String id = nodeJson.getString("id");
		LocalisedString title = LocalisedString.createFromJson(nodeJson.getJSONObject("title"));
		LocalisedString instruction = null;
		if (nodeJson.has("instruction")) {
			instruction = LocalisedString.createFromJson(nodeJson.getJSONObject("instruction"));
		}
		boolean isWakeTime = false;
		// The survey records this id as its wake-time question whenever the key is present,
		// independent of the boolean value read from it.
		if (nodeJson.has("isWakeTime")) {
			isWakeTime = nodeJson.getBoolean("isWakeTime");
			surveyDefinition.setWakeTimeQuestionId(id);
		} 
		
		SurveyAnswerDefinition[] answers;
		if (nodeJson.has("answers")) {
			JSONArray answersJson = nodeJson.getJSONArray("answers");
			answers = new SurveyAnswerDefinition[answersJson.length()];
			for (int i = 0; i < answersJson.length(); i++) {
				JSONObject answerJson = answersJson.getJSONObject(i);
				answers[i] = SurveyAnswerDefinition.createFromJson(answerJson);
			}
		} else {
			// A node without answers gets an empty array rather than null, so callers can iterate
			// getAnswers without a null check.
			answers = new SurveyAnswerDefinition[0];
		}
		
		// Taken only after every answer has parsed, so a JSONException from an answer leaves the
		// survey's counter unchanged, though the wake-time id set above is not undone. Questions
		// parsed one after another get consecutive values such as n, n+1, n+2.
		int questionIndex = surveyDefinition.getAndIncrementNextQuestionIndex();
		
		SurveyQuestionDefinition question = new SurveyQuestionDefinition(questionType, presentationType,id, title, instruction, isWakeTime, questionIndex, answers);
		question.presentationParams = new PresentationParams(nodeJson);
		
		return question;
	}
	
	public SurveyTypes.QuestionType getQuestionType() {
		return this.questionType;
	}
	
	public SurveyTypes.PresentationType getPresentationType() {
		return this.presentationType;
	}
	
	public String getQuestionId() {
		return this.questionId;
	}
	
	public LocalisedString getTitle() {
		return this.title;
	}
	
	public int getQuestionIndex() {
		return this.questionIndex;
	}
	
	public LocalisedString getInstruction() {
		return this.instruction;
	}
	
	public boolean isWakeTime() {
		return this.isWakeTime;
	}
	
	public PresentationParams getPresentationParams() {
		return this.presentationParams;
	}
	
	/**
	 * Returns the stored array itself, so element changes made by a caller are visible to this
	 * definition.
	 */
	public SurveyAnswerDefinition[] getAnswers() {
		return this.answers;
	}
}
