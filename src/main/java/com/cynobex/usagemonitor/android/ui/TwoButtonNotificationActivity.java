package com.cynobex.usagemonitor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

/**
 * Displays a notification with left and right buttons.
 *
 * <p>The left and right labels (EXTRA_LEFT_BUTTON_LABEL and EXTRA_RIGHT_BUTTON_LABEL respectively), and the
 * body text (EXTRA_BODY_TEXT) must be passed to the activity via the intent extras bundle.</p> 
 *
 * <p>A result is passed to calling activity via the setResult method, dependent on which button was pressed:<br />
 * <ul>
 * 	<li><i><b>RESULT_LEFT_BUTTON_PRESSED</b></i></li>
 * 	<li><i><b>RESULT_RIGHT_BUTTON_PRESSED</b></i></li>
 * </ul>
 * </p>
 *
 */
public class TwoButtonNotificationActivity extends AutoDismissNotificationActivity
{
	public final static String EXTRA_LEFT_BUTTON_LABEL = "EXTRA_LEFT_BUTTON_LABEL";
    public final static String EXTRA_RIGHT_BUTTON_LABEL = "EXTRA_RIGHT_BUTTON_LABEL";
    public final static String EXTRA_BODY_TEXT = "EXTRA_BODY_TEXT";
    public final static String EXTRA_AUTO_DISMISS_DELAY = "EXTRA_AUTO_DISMISS_DELAY";

    /**
     * Both values start at RESULT_FIRST_USER, so a caller can tell them apart from RESULT_OK and
     * RESULT_CANCELED.
     */
    public final static int RESULT_LEFT_BUTTON_PRESSED = RESULT_FIRST_USER;
    public final static int RESULT_RIGHT_BUTTON_PRESSED = RESULT_FIRST_USER + 1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	Utils.logDebug("TwoButtonNotificationActivity.onCreate");
        super.onCreate(savedInstanceState);
        // Must run before setContentView; the window feature cannot be requested once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.two_button_notification_activity);

        Intent intent = getIntent();
        // The intent must carry an extras bundle. The three string extras may be absent, which
        // gives null labels and body text.
        String leftButtonLabel = intent.getExtras().getString(EXTRA_LEFT_BUTTON_LABEL);
        String rightButtonLabel = intent.getExtras().getString(EXTRA_RIGHT_BUTTON_LABEL);
        String bodyText = intent.getExtras().getString(EXTRA_BODY_TEXT);

        // If the extra is missing, or its value is zero or negative, no auto-dismiss timer starts.
        int autoDismissDelay = 0;
        if (intent.hasExtra(EXTRA_AUTO_DISMISS_DELAY)) {
            autoDismissDelay = intent.getExtras().getInt(EXTRA_AUTO_DISMISS_DELAY);
        }

        TextView bodyTextView = (TextView) findViewById(R.id.bodyText);
        bodyTextView.setText(bodyText);
        Button leftButton = (Button) findViewById(R.id.leftButton);
        leftButton.setText(leftButtonLabel);

        leftButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setResult(RESULT_LEFT_BUTTON_PRESSED);
                finish();
            }
        });

        Button rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setText(rightButtonLabel);
        rightButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The auto-dismiss timer is stopped before the right-button result is set.
                stopAutoDismissTimer();
                setResult(RESULT_RIGHT_BUTTON_PRESSED);
                finish();
            }
        });
        
        if (autoDismissDelay > 0) {
            startAutoDismissTimer(autoDismissDelay);
        }
    }
}
