/*
 * Supplies the fixed default value 2 to any caller.
 */
package com.cynobex.usagemonitor.android.ui;

public class UiDefaults {

	public static final int getDefaultValue() {
		return 2;
	}

}
