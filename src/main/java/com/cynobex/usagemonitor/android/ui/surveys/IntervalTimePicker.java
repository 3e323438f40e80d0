/*
 * A TimePicker whose minute column offers only multiples of a fixed interval. configurePicker
 * reaches the framework's internal minute picker by reflection and narrows it to indices 0 to
 * 60/interval - 1, labelled with the matching minutes. setMinuteInterval records the interval only
 * if that step succeeds. The minute getter and setter then convert between the framework's index
 * and real minutes, and pass plain minutes through when no interval is set.
 */
package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.cynobex.usagemonitor.android.ui.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class IntervalTimePicker extends TimePicker {
  /**
   * Stays false until configurePicker succeeds; the AttributeSet constructor leaves it false until
   * setMinuteInterval is called.
   */
  private boolean intervalSet;
  private int minuteInterval;

  public IntervalTimePicker(Context c, AttributeSet attrs) {
    super(c, attrs);
    intervalSet = false;
  }

  public IntervalTimePicker(Context context, int minInterval) {
    super(context);
    setMinuteInterval(minInterval);

  }

  public void setMinuteInterval(int interval) {
    boolean result = configurePicker(interval);
    if (result) {
      minuteInterval = interval;
      intervalSet = true;
    }
  }
  
  @Override
  public Integer getCurrentMinute() {
    int superMinute = super.getCurrentMinute();
    // The framework value is a slot index: with an interval of 15, index 3 gives 3 * 15 = 45, and
    // the modulo keeps the result below 60.
    return intervalSet ? (superMinute * minuteInterval) % 60 : superMinute;
  }
  
  @Override
  public void setCurrentMinute(Integer currentMinute) {
    if (intervalSet) {
      // Integer division rounds down to the nearest slot: 37 / 15 = 2, which the picker shows as
      // 30.
      super.setCurrentMinute(currentMinute/minuteInterval);
    } else {
      super.setCurrentMinute(currentMinute);
    }
  }

  
  // Restricts the minute picker to multiples of the interval, using reflection on the framework widgets.
  private boolean configurePicker(int interval) {

    // Get the minute range / display range
    int numFactors = 60 / interval; // e.g. 60/15 (interval: 15) = 4
    // The interval must be non-zero, because a zero interval throws ArithmeticException at the
    // division before the try block is reached.
    int min = 0;
    int max = numFactors - 1; // ^ returns 4 but we start at zero, so make it 3.
    // Make the array literal of evenly distributed minutes.
    List<String> displayedList = new ArrayList<String>();
    // Builds one zero-padded label per slot, so an interval of 15 yields 00, 15, 30, 45 for
    // indices 0 to 3.
    for (int k = 0; k < 60; k += interval) {
      displayedList.add(String.format("%02d", k));
    }
    String[] displayedValues = displayedList.toArray(new String[displayedList.size()]);

    // Set the value via reflection
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        Field f = null;
        NumberPicker mMinuteSpinner = null;

        // From Lollipop the minute spinner is held by the picker's delegate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          f = this.getClass().getSuperclass().getDeclaredField("mDelegate");
          f.setAccessible(true);
          Object mDelegate = f.get(this);
          f = mDelegate.getClass().getDeclaredField("mMinuteSpinner");
          f.setAccessible(true);
          mMinuteSpinner = (NumberPicker) f.get(mDelegate);
        } else {
          f = this.getClass().getSuperclass().getDeclaredField("mMinuteSpinner");
          f.setAccessible(true);
          mMinuteSpinner = (NumberPicker) f.get(this);
        }

        // The range is set before the labels so that the label array covers min to max.
        if (mMinuteSpinner != null) {
          mMinuteSpinner.setMinValue(min);
          mMinuteSpinner.setMaxValue(max);
          mMinuteSpinner.setDisplayedValues(displayedValues);

          try {
            // Wrapping can throw IllegalStateException when there are too few values; the
            // exception is only logged, so configuration continues.
            mMinuteSpinner.setWrapSelectorWheel(true);
            f = mMinuteSpinner.getClass().getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(mMinuteSpinner);
            // Restricts keyboard entry in the spinner's text field to numbers.
            inputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
          } catch (IllegalStateException ise) {
            ise.printStackTrace();
            Utils.logWarning("TimePicker Interval - Too few items for the selector to enable wrapping.");
          }
        }

        f = mMinuteSpinner.getClass().getDeclaredField("mInputText");
        f.setAccessible(true);
        EditText inputText = (EditText) f.get(mMinuteSpinner);
        inputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
      } else {
        // Pre-Honeycomb - do it that way
        Field f = this.getClass().getSuperclass().getDeclaredField("mMinutePicker");
        f.setAccessible(true);
        Object internalObject = f.get(this);
        // The older minute picker exposes setRange(min, max, labels), which is invoked by
        // reflection with the same range and labels.
        Method setRangeMethod = internalObject.getClass().getMethod("setRange", int.class, int.class, String[].class);
        setRangeMethod.setAccessible(true);
        setRangeMethod.invoke(internalObject, min, max, displayedValues);
      }

    } catch (Exception e) {
      e.printStackTrace();
      Utils.logWarning("TimePicker Interval - Error! Reflection no longer works... Check grepcode source for new values.");
      // Any reflection failure leaves intervalSet unchanged and returns false, so the accessors
      // keep plain minute handling.
      return false;
    }
    return true;
  }

}
