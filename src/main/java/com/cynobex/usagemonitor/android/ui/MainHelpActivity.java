/*
 * Shows a help screen with contact-support text and optional call and email buttons. The boolean
 * extra "displayHomeAsUp" chooses the mode: an up arrow that closes the screen, or the inherited
 * navigation drawer plus a support-info button that opens SupportPasscodeActivity. onCreate reads
 * the support phone number and email from the application once and keeps them in fields for the
 * click handlers. A button is hidden when its value is empty, and the "hideSupportInfo" extra or a
 * disabled support screen hides the separator and the contact-support section.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

public class MainHelpActivity extends NavigationDrawerActivity {

    private String supportEmail;
    private String supportPhoneNumber;

    private UsageMonitorApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Utils.logDebug("MainHelpActivity.onCreate");

        super.onCreate(savedInstanceState);

        // The cast assumes the app's Application class is UsageMonitorApplication; the three
        // values read here are fixed for the life of this screen.
        application = (UsageMonitorApplication) getApplication();
        supportPhoneNumber = application.getSupportPhoneNumber();
        supportEmail = application.getSupportEmail();

        setContentView(R.layout.main_help_activity);

        setTitle(getString(R.string.title_main_help));

        // In up mode setupDrawer is never called, so the base class leaves its drawer disabled and
        // the support-info button below gets no listener.
        if(getIntent().getBooleanExtra("displayHomeAsUp", false)){
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else {
            setupDrawer((DrawerLayout) findViewById(R.id.drawer_layout),
                    (ListView) findViewById(R.id.left_drawer), true);

            Button supportInfoSupportButton = (Button) findViewById(R.id.MainHelpSupportInfoButton);
            supportInfoSupportButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    openSupportInfo();
                }
            });
        }

        // Either condition hides the section, but the title, text and buttons below are still
        // filled in and wired even when their parent layout is gone.
        if (getIntent().getBooleanExtra("hideSupportInfo", false) || !application.getSupportScreenEnabled()) {
            findViewById(R.id.MainHelpSeparator).setVisibility(View.GONE);
            findViewById(R.id.MainHelpContactSupportInfoLayout).setVisibility(View.GONE);
        }

        TextView contactSupportTitle = (TextView) findViewById(R.id.MainHelpContactSupportTitle);
        contactSupportTitle.setText(getString(R.string.main_help_screen_contact_support_title, getString(R.string.app_name)));
        TextView contactSupportTextView = (TextView) findViewById(R.id.MainHelpContactSupportText);
        String contactSupportBodyText = getString(R.string.main_help_screen_contact_support_body_text,
                getString(R.string.app_name));
        contactSupportTextView.setText(contactSupportBodyText);


        Button callSupportButton = (Button) findViewById(R.id.MainHelpCallButton);
        Button emailSupportButton = (Button) findViewById(R.id.MainHelpEmailButton);

        // TextUtils.isEmpty is true for null as well as "", so a missing number removes the button
        // instead of leaving one that dials nothing.
        if (!TextUtils.isEmpty(supportPhoneNumber)) {
            callSupportButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    callSupport();
                }
            });
        }
        else {
            callSupportButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(supportEmail)) {
            emailSupportButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    emailSupport();
                }
            });
        }
        else {
            emailSupportButton.setVisibility(View.GONE);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Home finishes the activity only when it was started in up mode. In drawer mode the base
        // class passes the tap to the drawer toggle.
        if(getIntent().getBooleanExtra("displayHomeAsUp", false) && item.getItemId() == android.R.id.home){
            finish();
            handled = true;
        }
        else{
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void callSupport(){

        Utils.logDebug("MainHelpActivity.onCallSupportClicked");
        Utils.makePhoneCall(this, supportPhoneNumber);
    }

    private void emailSupport(){

        Utils.logDebug("MainHelpActivity.onEmailSupportClicked");
        // Only the recipient is supplied; the last two arguments are passed as empty strings.
        Utils.sendEmail(this, supportEmail, "", "");
    }

    private void openSupportInfo() {

        Utils.logDebug("MainHelpActivity.onSupportInfoClicked");
        Intent supportPasscodeIntent = new Intent(this, SupportPasscodeActivity.class);
        startActivity(supportPasscodeIntent);
    }
}
