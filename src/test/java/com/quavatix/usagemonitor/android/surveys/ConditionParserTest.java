package com.quavatix.usagemonitor.android.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.Calendar;

import org.json.JSONObject;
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

    /** A condition that applies sets only its own values; each other value stays the one around it. */
    @Test
    public void applyingConditionKeepsTheValuesItDoesNotSet() throws Exception {
        PresentationParams params = new PresentationParams(new JSONObject("{\"minuteInterval\":15,\"minValue\":1,"
                + "\"maxValue\":9,\"minLabel\":{\"en\":\"Low\"},\"maxLabel\":{\"en\":\"High\"},\"midLabel\":{\"en\":\"Mid\"},"
                + "\"maxFieldLength\":20,\"textInstruction\":{\"en\":\"Say\"},\"multiLine\":true,\"disabled\":true,"
                + "\"conditions\":[{\"expression\":\"answered('q1','a1')\",\"fontColor\":\"#ff0000\"}]}"));
        assertEquals(Color.RED, params.getFontColor(instance).intValue());
        assertEquals("15 1 9 20 true true", params.getMinuteInterval(instance) + " " + params.getMinValue(instance) + " "
                + params.getMaxValue(instance) + " " + params.getMaxFieldLength(instance) + " "
                + params.multiline(instance) + " " + params.getDisabled(instance));
        assertEquals("Low High Mid Say", params.getMinLabel(instance).getText(instance) + " "
                + params.getMaxLabel(instance).getText(instance) + " " + params.getMidLabel(instance).getText(instance)
                + " " + params.getOpenTextInstruction(instance).getText(instance));
    }

    private boolean isTrue(String expression) {
        return new ConditionParser(instance, expression).conditionIsTrue();
    }
}
