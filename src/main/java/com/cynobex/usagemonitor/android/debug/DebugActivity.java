/*
 * Shows the server URL that UMApplication reports. When the button is pressed, it writes the
 * trimmed text of the edit field as the server URL of both the passive and the survey settings,
 * then reads the URL from UMApplication again to redraw the label. The label view is held in a
 * field so that the click handler can refresh it through showServer.
 */
package com.cynobex.usagemonitor.android.debug;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.DeviceEnvironment;
import com.cynobex.usagemonitor.android.R;
import com.quavatix.usagemonitor.android.UMApplication;

/**
 * Developer screen: shows the server in use and switches the app to another one, given as host,
 * port and trailing '/' (no scheme).
 */
public class DebugActivity extends ActionBarActivity
{
    private TextView serverText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_activity);
        setTitle(getString(R.string.main_menu_debug));

        serverText = (TextView) findViewById(R.id.DebugServerText);
        final EditText serverEdit = (EditText) findViewById(R.id.DebugServerEdit);
        showServer();

        findViewById(R.id.DebugServerButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The input is trimmed first, so a field holding only spaces counts as empty and
                // leaves both settings unchanged.
                String serverUrl = serverEdit.getText().toString().trim();
                if (serverUrl.length() > 0)
                {
                    DeviceEnvironment environment = UMApplication.getEnvironment();
                    environment.getPassiveSettings().setServerUrl(serverUrl);
                    // Both settings take the same value, so after a change here the two hold the
                    // same URL.
                    environment.getSurveySettings().setServerUrl(serverUrl);
                    showServer();
                }
            }
        });
    }

    private void showServer()
    {
        serverText.setText(getString(R.string.debug_server_in_use, UMApplication.getServerUrl()));
    }
}
