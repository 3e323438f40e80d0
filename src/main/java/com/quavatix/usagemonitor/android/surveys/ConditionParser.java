package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a survey condition expression against a survey instance.
 *
 * Atoms are joined with "and", "or" and "not" (lower case) and grouped with parentheses; "not"
 * binds tightest, then "and", then "or". Each atom is passed, trimmed, to evaluate. The atom
 * known here is answered('questionId','answerId'), true when that question has an answer with
 * that id. Example: answered('q1','a2') and not (answered('q3','a1') or answered('q3','a4'))
 */
public class ConditionParser {

	private static final Pattern ANSWERED = Pattern.compile("answered\\(\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*\\)");

	private final SurveyInstance surveyInstance;
	private final String expression;
	private List<String> tokens;
	private int position;

	public ConditionParser(SurveyInstance surveyInstance, String expression) {
		this.surveyInstance = surveyInstance;
		this.expression = expression;
	}

	/**
	 * A malformed expression is logged and counts as false.
	 */
	public boolean conditionIsTrue() {
		boolean result;
		try {
			tokens = tokenise(expression);
			position = 0;
			result = parseOr();
			if (position != tokens.size()) {
				throw new IllegalArgumentException("unexpected " + tokens.get(position));
			}
		} catch (IllegalArgumentException e) {
			UMApplication.getEnvironment().logError("ConditionParser invalid expression \"" + expression + "\": " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Subclasses add atoms by overriding this. An unknown atom is false.
	 */
	protected boolean evaluate(String expression) {
		boolean result = false;
		Matcher matcher = ANSWERED.matcher(expression);
		if (matcher.matches()) {
			for (SurveyAnswerInstance answer : surveyInstance.getQuestionInstance(matcher.group(1)).getAnswers()) {
				if (matcher.group(2).equals(answer.getAnswerId())) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean parseOr() {
		boolean result = parseAnd();
		while (nextIs("or")) {
			position++;
			boolean right = parseAnd();
			result = result || right;
		}
		return result;
	}

	private boolean parseAnd() {
		boolean result = parseNot();
		while (nextIs("and")) {
			position++;
			boolean right = parseNot();
			result = result && right;
		}
		return result;
	}

	private boolean parseNot() {
		if (nextIs("not")) {
			position++;
			return !parseNot();
		}
		return parsePrimary();
	}

	private boolean parsePrimary() {
		if (position >= tokens.size()) {
			throw new IllegalArgumentException("unexpected end");
		}
		String token = tokens.get(position++);
		if (token.equals("(")) {
			boolean result = parseOr();
			if (!nextIs(")")) {
				throw new IllegalArgumentException("missing )");
			}
			position++;
			return result;
		}
		if (token.equals(")") || isOperator(token)) {
			throw new IllegalArgumentException("unexpected " + token);
		}
		return evaluate(token);
	}

	private boolean nextIs(String token) {
		return position < tokens.size() && tokens.get(position).equals(token);
	}

	private static boolean isOperator(String word) {
		return word.equals("and") || word.equals("or") || word.equals("not");
	}

	/**
	 * Splits into "(", ")", operators and atoms. A word directly followed by "(" is a call, and
	 * runs to its closing ")" with quoted text skipped, so "answered('a','b')" is one atom.
	 */
	private static List<String> tokenise(String expression) {
		List<String> tokens = new ArrayList<String>();
		int length = expression.length();
		int i = 0;
		while (i < length) {
			char c = expression.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else {
				int start = i;
				while (i < length && !Character.isWhitespace(expression.charAt(i))
						&& expression.charAt(i) != '(' && expression.charAt(i) != ')') {
					i++;
				}
				if (i < length && expression.charAt(i) == '(' && !isOperator(expression.substring(start, i))) {
					boolean quoted = false;
					while (i < length && (quoted || expression.charAt(i) != ')')) {
						if (expression.charAt(i) == '\'') {
							quoted = !quoted;
						}
						i++;
					}
					if (i == length) {
						throw new IllegalArgumentException("missing ) in " + expression.substring(start));
					}
					i++;
				}
				tokens.add(expression.substring(start, i));
			}
		}
		return tokens;
	}
}
