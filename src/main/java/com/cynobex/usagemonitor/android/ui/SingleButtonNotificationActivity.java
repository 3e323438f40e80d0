package com.cynobex.usagemonitor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

/**
 * Very basic activity that displays a line of text and a single button with an associated label.  These are set by passing in the Intent to start the
 * activity an extra with key EXTRA_BODY_TEXT to set the text of the body, and EXTRA_BUTTON_LABEL to set the button label.  What happens when the button
 * is pressed is up to the caller, they set this in an onActivityResult() method called with requestId.
 */
public class SingleButtonNotificationActivity extends AutoDismissNotificationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.logDebug("SingleButtonNotificationActivity.onCreate");

        super.onCreate(savedInstanceState);

        // requestWindowFeature() must run before setContentView(), or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.single_button_notification_activity);

        Intent intent = getIntent();
        // getExtras() returns null for an intent with no extras. All three start methods below put
        // both the label and the body text.
        String buttonLabel = intent.getExtras().getString("EXTRA_BUTTON_LABEL");
        String bodyText = intent.getExtras().getString("EXTRA_BODY_TEXT");
        // 0 means no auto-dismiss. Only a positive delay starts the timer.
        int autoDismissDelay = 0;
        if (intent.hasExtra("EXTRA_AUTO_DISMISS_DELAY")) {
            autoDismissDelay = intent.getExtras().getInt("EXTRA_AUTO_DISMISS_DELAY");
        }

        // Update our text view with the body text
        TextView bodyTextView = (TextView) findViewById(R.id.bodyText);
        bodyTextView.setText(bodyText);

        // Update our button with the label
        Button button = (Button) findViewById(R.id.button);
        button.setText(buttonLabel);

        // Add our click listener
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop the auto dismiss timer if any and return
                stopAutoDismissTimer();

                // Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0). Callers must
                // check for 1 to tell a button press from a back press.
                setResult(1);
                finish();
            }
        });

        // Start the auto dismiss timer if we were called with one
        if (autoDismissDelay > 0) {
            startAutoDismissTimer(autoDismissDelay);
        }
    }

    /**
     * Started without a request code, so the caller never receives a result.
     */
    public static void start(FragmentActivity parentActivity, String bodyText, String buttonLabel) {
        Intent intent = new Intent(parentActivity, SingleButtonNotificationActivity.class);
        intent.putExtra("EXTRA_BODY_TEXT", bodyText);
        intent.putExtra("EXTRA_BUTTON_LABEL", buttonLabel);
        parentActivity.startActivity(intent);
    }

    public static void startForResult(FragmentActivity parentActivity, String bodyText, String buttonLabel, int requestId) {
        Intent intent = new Intent(parentActivity, SingleButtonNotificationActivity.class);
        intent.putExtra("EXTRA_BODY_TEXT", bodyText);
        intent.putExtra("EXTRA_BUTTON_LABEL", buttonLabel);
        parentActivity.startActivityForResult(intent, requestId);
    }

    /**
     * Start the activity for a result, passing in the delay after which the activity will be automatically dismissed.  Pressing the
     * notification activity's button sets the result code 1.
     *
     * WARNING: Remember that as usual, if the user hits the back button then the caller's onActivityResult will be called with a requestId and
     * a cancelled result code.
     */
    public static void startWithAutoDismiss(FragmentActivity parentActivity, String bodyText, String buttonLabel, int autoDismissDelay, int requestId) {
        Intent intent = new Intent(parentActivity, SingleButtonNotificationActivity.class);
        intent.putExtra("EXTRA_BODY_TEXT", bodyText);
        intent.putExtra("EXTRA_BUTTON_LABEL", buttonLabel);
        intent.putExtra("EXTRA_AUTO_DISMISS_DELAY", autoDismissDelay);
        parentActivity.startActivityForResult(intent, requestId);
    }
}
