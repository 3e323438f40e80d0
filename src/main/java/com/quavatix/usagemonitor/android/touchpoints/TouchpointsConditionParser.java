/*
 * Adds the tpIsLastDayOfPanel() expression, answered by TouchpointsManager, to the base condition
 * parser.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import com.quavatix.usagemonitor.android.surveys.ConditionParser;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;

/**
 * Condition parser that adds touchpoints-specific expressions to the base parser.
 */
public class TouchpointsConditionParser extends ConditionParser {

	public TouchpointsConditionParser(SurveyInstance surveyInstance, String condition) {
		super(surveyInstance, condition);
	}

	@Override
	protected boolean evaluate(String expression) 
	{
		boolean result = super.evaluate(expression);
		
		// The extra check runs only when the base parser returned false, and it needs an exact
		// string match, so added spaces or arguments are not recognised.
		if (!result) {
			
			if (expression.equals("tpIsLastDayOfPanel()")) {
			    result = TouchpointsManager.getInstance().isLastDayOfPanel();
			} 
		}
		return result;
	}
}
