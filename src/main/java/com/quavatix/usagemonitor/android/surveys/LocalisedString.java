/*
 * Holds one piece of survey text in several locales, parsed from a JSON object that maps locale
 * keys to texts. It picks the text that best fits the device locale. If a survey instance is
 * given, it then fills in placeholder tokens from that instance. The selection works in this
 * order: an exact language-country match wins, then the last entry whose locale starts with the
 * device language, then the configured default survey locale, and finally a fixed "Translation
 * missing." message. Placeholders are filled in passes: loop texts first, then time and date
 * tokens, each shown in the device's own date and time format.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMApplication;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalisedString {

	
	private static class LocaleText {
		final String locale;
		final String text;
		
		public LocaleText(String locale, String text) {
			super();
			this.locale = locale;
			this.text = text;
		}
	}
	
	
	/**
	 * One entry per key of the source JSON, in the order keys() returned them. That order matters
	 * because a later language-prefix match replaces an earlier one.
	 */
	private final LocaleText[] entries;
	
	private LocalisedString(LocaleText[] localeStrings) {
		entries = localeStrings;
	}
	
	/**
	 * With no entries, getText takes its first branch and always returns "".
	 */
	public static LocalisedString emptyString() {
		return new LocalisedString(new LocaleText[0]);
	}
	
	/**
	 * The array is sized by length() and filled by walking keys(), so each key gives one entry;
	 * for example {"en-GB":"Hello","fr-FR":"Bonjour"} gives two entries. A value that getString
	 * rejects throws JSONException.
	 */
	public static LocalisedString createFromJson(JSONObject jsonObject) throws JSONException {
		LocaleText[] localeStrings = new LocaleText[jsonObject.length()];
		Iterator<?> iterator = jsonObject.keys();
		int index = 0;
		while(iterator.hasNext()) {
			String locale = (String) iterator.next();
			String text = jsonObject.getString(locale);
			localeStrings[index++] = new LocaleText(locale, text);
		}
		
		return new LocalisedString(localeStrings);
	}
	

	/**
	 * Looks the instance up through the SurveyManager singleton. The overload below skips
	 * placeholder substitution when it receives null.
	 */
	public String getText(String surveyInstanceId) {
		SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyInstanceId);
		
		return getText(surveyInstance);
	}
	
	public String getText(SurveyInstance surveyInstance) {
		String localeString;
				
		if(entries.length == 0) {
			localeString = new String("");		
		}
		else if(entries.length == 1) {
			if(surveyInstance == null) {
			   localeString = entries[0].text;
			}
			else {
				localeString = applyPlaceholders(entries[0].text, surveyInstance); 
			}
		}
		else {
			localeString = "";
			String defaultLocaleString = "";
			// The default locale is read from the survey settings on every call and only fills
			// defaultLocaleString.
			String defaultSurveyLocale = UMApplication.getEnvironment().getSurveySettings().getString("defaultSurveyLocale");
			
			String country = Locale.getDefault().getCountry();
			String language = Locale.getDefault().getLanguage();
			// Builds a key such as "en-GB" from language "en" and country "GB", so entries must
			// use the same hyphenated form to match exactly.
			String requiredLocale = language+"-"+country;
			for(int cnt=0; cnt < entries.length; cnt++) {
				// Trace with entries "en-US", "en-GB", "de-DE" on an en_GB device: "en-US"
				// prefix-matches first, then "en-GB" matches exactly and breaks. On an en_AU
				// device both prefix-match and "en-GB", the last one, is kept.
				if(entries[cnt].locale.equals(requiredLocale)) {
					localeString = entries[cnt].text;
					break;
				}
				else if(entries[cnt].locale.startsWith(language)) {
					localeString = entries[cnt].text;
				}
				else if(entries[cnt].locale.equals(defaultSurveyLocale)) {
					defaultLocaleString = entries[cnt].text;
				}
			}
			
			// Emptiness is tested by length, so an entry whose text is "" counts as missing. This
			// message is returned without placeholder substitution.
			if(localeString.length() == 0 && defaultLocaleString.length() == 0) {
				return "Translation missing.";
			}
			
			if(localeString.length() == 0) {
				localeString = defaultLocaleString;
			}
			
			if(surveyInstance != null) {
				localeString = applyPlaceholders(localeString, surveyInstance);
			}
		}

		return localeString;
	}
	
	/**
	 * Loop texts are expanded first, so any time or date tokens they insert are replaced by the
	 * later passes. A token with no data becomes a marker such as "NO_WAKE_TIME".
	 */
	private String applyPlaceholders(String text, SurveyInstance surveyInstance) {
		String newText = replaceLoopText(text, surveyInstance);		
		newText = replaceStartTime(newText, surveyInstance);
		newText = replaceEndTime(newText, surveyInstance);
		newText = replaceSleepTime(newText, surveyInstance);
		newText = replaceWakeTime(newText, surveyInstance);
		newText = replaceSleepDate(newText, surveyInstance);
		newText = replaceWakeDate(newText, surveyInstance);

		return newText;
	}
	
	/**
	 * Each pass replaces the first ^loopText('id')^ and the loop runs until no opening delimiter
	 * remains, so a replacement that itself contains the opening delimiter is expanded again. For
	 * "Rate ^loopText('a1')^ now" the id passed in is "a1".
	 */
	private String replaceLoopText(String text, SurveyInstance surveyInstance) {
		// Process loop text placeholders: format is ^loopText('loopid')^
		String newText = new String(text);
		final String delimStartLoopText = "^loopText('";
		final String delimEndLoopText = "')^";
		while(newText.contains(delimStartLoopText) ) {
			int start = newText.indexOf(delimStartLoopText) + delimStartLoopText.length();	
			// The closing delimiter is searched from just after the opening one. Without it, end
			// is -1 and substring throws StringIndexOutOfBoundsException.
			int end = newText.indexOf(delimEndLoopText, start); 
			String placeholder = newText.substring(start, end);
			String replacement = surveyInstance.getLoopText(placeholder);

			// Steps back by the delimiter length so that the opening delimiter is dropped along
			// with the id.
			String before = newText.substring(0, start-delimStartLoopText.length());
			String after = newText.substring(end+delimEndLoopText.length());
 
			newText = before + replacement + after;
		}
	
		return newText;
	}
	
	private String replaceStartTime(String text, SurveyInstance surveyInstance) {
		String replacement = "NO_START_TIME";
		// For a practice survey, today at 12:00 is used; only hour and minute are set, and only
		// the time is shown.
		if(surveyInstance.isPracticeSurvey()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			replacement = formatDateTime(calendar, false, true);
		} else {	
			Calendar calendar = surveyInstance.getTouchpointsSurveyStartDate(); 
			if(calendar != null) {
				replacement = formatDateTime(calendar, false, true);
			}
		}
		
		String find = "^tpHalfHourSurveyStartTime()^";
		return replaceLiteral(text, find, replacement);
	}
	
	private String replaceEndTime(String text, SurveyInstance surveyInstance) {
		String replacement = "NO_END_TIME";
		if(surveyInstance.isPracticeSurvey()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 30);
			replacement = formatDateTime(calendar, false, true);
		} else {	
			// Outside practice, the end time comes from the instance's created date.
			Calendar calendar = surveyInstance.getCreatedDate(); 
			if(calendar != null) {
				replacement = formatDateTime(calendar, false, true);
			}
		}
		
		String find = "^tpHalfHourSurveyEndTime()^";
		return replaceLiteral(text, find, replacement);
	}
	
	private String replaceSleepTime(String text, SurveyInstance surveyInstance) {
		String replacement = "NO_SLEEP_TIME";
		
		Calendar calendar;
		// For a practice survey the current moment is used. Otherwise it uses the same start date
		// as ^tpHalfHourSurveyStartTime()^.
		if(surveyInstance.isPracticeSurvey()) {
			calendar = Calendar.getInstance();
		} else {
			calendar = surveyInstance.getTouchpointsSurveyStartDate();
		}
		if(calendar != null) {
			replacement = formatDateTime(calendar, false, true);
		}
		
		String find = "^tpSleepTime()^";
		return replaceLiteral(text, find, replacement);
	}
	
	private String replaceWakeTime(String text, SurveyInstance surveyInstance) {
		String replacement = "NO_WAKE_TIME";
		// There is no practice special case; the wake tokens only use the wake time the respondent
		// entered.
		Calendar calendar = surveyInstance.getEnteredWakeTime(); 
		if(calendar != null) {
			replacement = formatDateTime(calendar, false, true);
		}
		
		String find = "^tpWakeTime()^";
		return replaceLiteral(text, find, replacement);
	}
	
	private String replaceSleepDate(String text, SurveyInstance surveyInstance) {
		String replacement = "NO_SLEEP_DATE";
		Calendar calendar;
		if(surveyInstance.isPracticeSurvey()) {
			calendar = Calendar.getInstance();
		} else {
			calendar = surveyInstance.getTouchpointsSurveyStartDate();
		}
		if(calendar != null) {
			// Same calendar source as the sleep time, but only the date is shown.
			replacement = formatDateTime(calendar, true, false);
		}
		
		String find = "^tpSleepDate()^";
		return replaceLiteral(text, find, replacement);
	}

	private String replaceWakeDate(String text, SurveyInstance surveyInstance) {
		String replacement = "NO_WAKE_DATE";
		Calendar calendar = surveyInstance.getEnteredWakeTime();
		if(calendar != null) {
			replacement = formatDateTime(calendar, true, false);
		}
		
		String find = "^tpWakeDate()^";
		return replaceLiteral(text, find, replacement);
	}
	
	/**
	 * Uses Android's date and time formats for the app context, which follow the user's locale and
	 * 12/24-hour setting. With both flags the result is "date time" with one space; with neither
	 * it is "".
	 */
	private String formatDateTime(Calendar calendar, boolean addDate, boolean addTime) {
		
		String newtext = "";
		if(addDate) {
			DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(UMApplication.getEnvironment().getContext());
			newtext += dateFormatter.format(calendar.getTime());
			if(addTime) {
				newtext += " ";
			}
		}
		if(addTime) {
			DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(UMApplication.getEnvironment().getContext());
			newtext += timeFormatter.format(calendar.getTime());
		}
		
		return newtext;
	}
	
	/**
	 * Replaces every occurrence, left to right, by repeatedly cutting out the first match.
	 */
	private String replaceLiteral(String string, String find, String replace) {
		String newText = new String(string);
		while(newText.contains(find) ) {
			int start = newText.indexOf(find); 
			String before = newText.substring(0, start);
			String after = newText.substring(start+find.length());
 
			newText = before + replace + after;
		}		
		return newText;
	}
	
}
