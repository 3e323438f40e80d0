package com.quavatix.usagemonitor.android.surveys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionParserTest {

    private SurveyInstance instance;

    @Before
    public void setUp() {
        SurveyDefinition definition = SurveyDefinition.createFromJson("{\"type\":\"oneTimeSurvey\",\"id\":\"s1\","
                + "\"title\":{\"en\":\"Survey\"},\"nodes\":[{\"nodeType\":\"question\",\"questionType\":\"single\","
                + "\"id\":\"q1\",\"title\":{\"en\":\"Q1\"},\"answers\":[{\"id\":\"a1\"},{\"id\":\"a2\"}]}]}");
        instance = SurveyInstance.createNewInstance("s1", definition, Calendar.getInstance(), false);
        SurveyAnswerInstance answer = new SurveyAnswerInstance(instance.getQuestion("q1"));
        answer.setAnswerId("a1");
        instance.getQuestionInstance("q1").addAnswerInstance(answer);
    }

    @Test
    public void answeredCombinesWithAndOrNot() {
        assertTrue(isTrue("answered('q1','a1')"));
        assertFalse(isTrue("answered('q1','a2')"));
        assertTrue(isTrue("answered('q1','a2') or (answered('q1','a1') and not answered('q2','b1'))"));
        assertFalse(isTrue("answered('q1','a1') and answered('q1','a2')"));
    }

    /**
     * The base parser knows no touchpoints atoms; TouchpointsConditionParser adds them.
     */
    @Test
    public void unknownAtomIsFalse() {
        assertFalse(isTrue("tpIsLastDayOfPanel()"));
        assertTrue(isTrue("not tpIsLastDayOfPanel()"));
    }

    private boolean isTrue(String expression) {
        return new ConditionParser(instance, expression).conditionIsTrue();
    }
}
