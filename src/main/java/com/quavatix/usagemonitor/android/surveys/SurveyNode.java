package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract base class which represents nodes in a survey.
 * 
 * There are three types of nodes:
 * 
 * - Questions
 * 
 * - Conditions
 * 
 * - Loops
 */
public abstract class SurveyNode
{
	/** The possible types of nodes */
	public enum NodeType
	{
		/**
		 * The value names match the nodeType strings in createFromJson in lower case, but parsing
		 * compares the exact strings, not the enum.
		 */
		QUESTION, CONDITION, LOOP
	}

	/** The type of the node */
	private final NodeType type;

	/** Holds any extra information required to be stored with this node */
	private Object extraInfo;

	/** Protected constructor called by child classes */
	protected SurveyNode(NodeType type)
	{
		this.type = type;
	}

	/**
	 * Creates a new SurveyNode sub-class instance from the json data
	 * 
	 * @param surveyDefinition
	 *            the parent SurveyDefinition of this node
	 * @param json
	 *            the json data to be parsed
	 * @return a new SurveyNode
	 * @throws JSONException
	 *             if the node cannot be created for any reason
	 */
	public static SurveyNode createFromJson(SurveyDefinition surveyDefinition, JSONObject json) throws JSONException
	{
		// getString throws JSONException when nodeType is missing. The comparison is exact and
		// case-sensitive, so "Question" is rejected.
		String nodeType = json.getString("nodeType");

		SurveyNode node;
		if (nodeType.equals("question"))
			node = SurveyQuestionDefinition.createFromJson(surveyDefinition, json);
		else if (nodeType.equals("condition"))
			node = SurveyCondition.createFromJson(surveyDefinition, json);
		else if (nodeType.equals("loop"))
			node = SurveyLoopDefinition.createFromJson(surveyDefinition, json);
		else
		{
			UMApplication.getEnvironment().logError("SurveyNode createFromJson - Illegal type " + nodeType);
			// Unknown types are logged and thrown rather than skipped, so the caller fails on this
			// JSON.
			throw new JSONException("SurveyNode illegal question type");
		}

		return node;
	}

	/** Gets the type of the node */
	public NodeType getNodeType()
	{
		return type;
	}

	/** Sets the extra information required to be stored with this node */
	public void setExtraInfo(Object extraInfo)
	{
		// This class never reads or sets the value itself. The code that stores it must know its
		// type.
		this.extraInfo = extraInfo;
	}

	/** Gets the extra information required to be stored with this node */
	public Object getExtraInfo()
	{
		return this.extraInfo;
	}
}
