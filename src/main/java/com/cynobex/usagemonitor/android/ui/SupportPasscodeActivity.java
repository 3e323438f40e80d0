/*
 * Guards the support data screen behind a four-digit passcode that the application object
 * supplies. Each digit box has a DigitWatcher that moves focus to the next box once it holds one
 * character. The fourth box's watcher instead compares the joined digits with the stored passcode.
 * On a match it opens SupportDataActivity and finishes; otherwise it shows an error and restarts
 * at the first box. A FocusClearListener on every box empties it whenever it gains focus, so each
 * digit is typed into an empty box.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

public class SupportPasscodeActivity extends ActionBarActivity {

	private EditText firstDigitEdit;
	private EditText secondDigitEdit;
	private EditText thirdDigitEdit;
	private EditText fourthDigitEdit;
	private TextView errorText;
	private UsageMonitorApplication app;
	
	private String supportPasscode;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Utils.logDebug("SupportPasscodeActivity.onCreate");
		super.onCreate(savedInstanceState);
		
		app = (UsageMonitorApplication) getApplication();
		// Read once at creation; a later change in the application object is not seen by this
		// screen.
		supportPasscode = app.getSupportPasscode();
		
		setContentView(R.layout.support_passcode_activity);
		setTitle(getString(R.string.title_support_passcode));
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		

		errorText = (TextView) findViewById(R.id.SupportPasscodeErrorText);
		firstDigitEdit = (EditText) findViewById(R.id.SupportPasscodeEditText1);
		secondDigitEdit = (EditText) findViewById(R.id.SupportPasscodeEditText2);
		thirdDigitEdit = (EditText) findViewById(R.id.SupportPasscodeEditText3);
		fourthDigitEdit = (EditText) findViewById(R.id.SupportPasscodeEditText4);
		
		// Chained so that each box hands focus to the next; null marks the last box, whose watcher
		// checks the passcode.
		firstDigitEdit.addTextChangedListener(new DigitWatcher(firstDigitEdit, secondDigitEdit));
		secondDigitEdit.addTextChangedListener(new DigitWatcher(secondDigitEdit, thirdDigitEdit));
		thirdDigitEdit.addTextChangedListener(new DigitWatcher(thirdDigitEdit, fourthDigitEdit));
		fourthDigitEdit.addTextChangedListener(new DigitWatcher(fourthDigitEdit, null));
		
		firstDigitEdit.setOnFocusChangeListener(new FocusClearListener());
		secondDigitEdit.setOnFocusChangeListener(new FocusClearListener());
		thirdDigitEdit.setOnFocusChangeListener(new FocusClearListener());
		fourthDigitEdit.setOnFocusChangeListener(new FocusClearListener());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		case android.R.id.home:

			finish();
			result = true;
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	private class DigitWatcher implements TextWatcher {

		private EditText source;
		private EditText next;
		
		public DigitWatcher(EditText sourceEdit, EditText nextEdit) {
			source = sourceEdit;
			next = nextEdit;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			// Clearing a box, as showError and FocusClearListener do, leaves length 0, so these
			// resets never move focus or re-check the passcode.
			if (source.getText().length() == 1) {
				
				if (next != null) {
					next.requestFocus();
				} else {
					
					if (isPasscodeEntered()) {
						openSupportData();
					} else {
						showError();
					}
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	private boolean isPasscodeEntered() {

		// For example, boxes holding 4, 7, 0, 1 give "4701". If the stored passcode is null,
		// equals is false and every full entry shows the error.
		String enteredPasscode =
			firstDigitEdit.getText().toString() +
			secondDigitEdit.getText().toString() +
			thirdDigitEdit.getText().toString() +
			fourthDigitEdit.getText().toString();
		return enteredPasscode.equals(supportPasscode); 
	}

	private void openSupportData() {
		
		Intent intent = new Intent(this, SupportDataActivity.class);
		startActivity(intent);
		// Finished so that going back from the support data screen does not return to the passcode
		// prompt.
		finish();
	}

	private void showError() {
		
		errorText.setVisibility(View.VISIBLE);
		// The Handler is created on the UI thread, so the hide runs there five seconds later; each
		// error schedules its own hide.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				errorText.setVisibility(View.INVISIBLE);
			}
		}, 5000);

		firstDigitEdit.setText("");
		secondDigitEdit.setText("");
		thirdDigitEdit.setText("");
		fourthDigitEdit.setText("");
		// Focusing the first box also triggers its FocusClearListener, which clears the already
		// empty box again.
		firstDigitEdit.requestFocus();
	}

	private class FocusClearListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {

				EditText editText = (EditText) view;
				editText.setText("");
			}
		}
	}
}
