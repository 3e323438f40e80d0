/*
 * Records one pass through a survey question: the question id, the answers given, the id of the
 * question shown before it, and when it was first and last displayed. The hooks
 * onMovedForwardToQuestion and onMovedForwardFromQuestion stamp the two display times once each,
 * and isCompleted is derived from the second. serialiseToJson writes one of two forms. The local
 * form is the one createFromJson reads back. The forDgp form splits loop instance ids out of the
 * question id, writes timestamps in another layout and drops prevQuestionId.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.cynobex.usagemonitor.android.TimeCorrectionManager;
import com.cynobex.usagemonitor.android.Timestamp;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionInstance {
	private final String questionId;
	private final List<SurveyAnswerInstance> answers;
	private String previousQuestionId;
	private Timestamp firstDisplayTime;
	private Timestamp lastDisplayTime;
	
	public SurveyQuestionInstance(String questionId) {
		this.questionId = questionId;
		this.answers = new ArrayList<SurveyAnswerInstance>();
	}
	
	public static SurveyQuestionInstance createFromJson(JSONObject questionJson) throws JSONException {
		String questionId = questionJson.getString("id");
		
		SurveyQuestionInstance question = new SurveyQuestionInstance(questionId);
		
		if (questionJson.has("startDisplayTime")) {
			question.firstDisplayTime = Timestamp.fromJson(questionJson.getJSONObject("startDisplayTime"));
		}
		if (questionJson.has("endDisplayTime")) {
			question.lastDisplayTime = Timestamp.fromJson(questionJson.getJSONObject("endDisplayTime"));
		}
		
		// Unlike the display times, answers is required: a missing key makes getJSONArray throw
		// JSONException, and an answer that cannot be built aborts the whole question rather than
		// being skipped.
		JSONArray answersJson = questionJson.getJSONArray("answers");
		for (int i = 0; i < answersJson.length(); i++) {
			JSONObject answerJson = answersJson.getJSONObject(i);
			
			SurveyAnswerInstance answerObj = SurveyAnswerInstance.createFromJson(answerJson);
			if (answerObj == null) {
				UMApplication.getEnvironment().logError("SurveyQuestionInstance createFromJson - failed to create SurveyAnswerInstance");
				throw new JSONException("SurveyQuestionInstance createFromJson - failed to create SurveyAnswerInstance");
			}
			question.answers.add(answerObj);
		}
		
		if (questionJson.has("prevQuestionId")) {
			question.previousQuestionId = questionJson.getString("prevQuestionId");
		}
		
		return question;
	}
	
	protected JSONObject serialiseToJson(boolean forDgp) throws JSONException {
		JSONObject questionJson = new JSONObject();
		
		if (forDgp) {
			// Element 0 is written as the question id and any further elements become the
			// loopInstances array; when decomposition yields a single element, no loopInstances
			// key is written.
			String[] instanceIds = SurveyLoopInstance.decomposeQuestionIdIntoLoopInstanceIds(this.questionId);
			questionJson.put("id", instanceIds[0]);
			if (instanceIds.length > 1) {
				JSONArray loopInstanceIds = new JSONArray();
				for (int i = 1; i < instanceIds.length; i++) {
					loopInstanceIds.put(instanceIds[i]);
				}
				questionJson.put("loopInstances", loopInstanceIds);
			}
			
		} else {
			questionJson.put("id", this.questionId);
		}

		if (this.firstDisplayTime != null) {
			if (forDgp) {
				// The forDgp layout lets Timestamp.writeTo place fields on the question object.
				// The local layout nests toJson output under the key, which is the shape
				// Timestamp.fromJson in createFromJson reads.
				this.firstDisplayTime.writeTo(questionJson, "startDisplayTime");
			} else {
				questionJson.put("startDisplayTime", this.firstDisplayTime.toJson());
			}
		}
		if (this.lastDisplayTime != null) {
			if (forDgp) {
				this.lastDisplayTime.writeTo(questionJson, "endDisplayTime");
			} else {
				questionJson.put("endDisplayTime", this.lastDisplayTime.toJson());
			}
		}
		
		// write answers
		JSONArray answersJson = new JSONArray();
		for (SurveyAnswerInstance answer: this.answers) {
			answersJson.put(answer.serialiseToJson(forDgp));
		}
		questionJson.put("answers", answersJson);
		
		// not needed when uploading data to DGP
		if (!forDgp && this.previousQuestionId != null) {
			questionJson.put("prevQuestionId", this.previousQuestionId);
		}

		return questionJson;
	}
	
	public String getQuestionId() {
		return this.questionId;
	}
	
	public void addAnswerInstance(SurveyAnswerInstance answerInstance) {
		this.answers.add(answerInstance);
	}
	
	/**
	 * Clears the answers in place; the display times and previous question id are kept.
	 */
	public void resetAnswers() {
		this.answers.clear();
	}
	
	/**
	 * Returns the live list, so callers adding or removing entries change what serialiseToJson
	 * writes.
	 */
	public List<SurveyAnswerInstance> getAnswers() {
		return this.answers;
	}
	
	public void setPreviousQuestionId(String previousQuestionId) {
		this.previousQuestionId = previousQuestionId;
	}
	
	public String getPreviousQuestionId() {
		return this.previousQuestionId;
	}

	public void onMovedForwardToQuestion() {
		// Only the first forward move sets the time, so returning to the question later keeps the
		// original start time.
		if (this.firstDisplayTime == null) {
			this.firstDisplayTime = TimeCorrectionManager.getInstance().createRealtimeTimestamp(202);
		}
	}
	
	public void onMovedForwardFromQuestion() {
		// Same first-write rule as the start time; once this is set nothing in this class clears
		// it, so isCompleted stays true.
		if (this.lastDisplayTime == null) {
			this.lastDisplayTime = TimeCorrectionManager.getInstance().createRealtimeTimestamp(203);
		}
	}
	
	public boolean isCompleted() {
		return this.lastDisplayTime != null;
	}

	public Timestamp getFirstDisplayTime() {
			return this.firstDisplayTime;
	}
	
	public Timestamp getLastDisplayTime() {
		return this.lastDisplayTime;
	}
}
