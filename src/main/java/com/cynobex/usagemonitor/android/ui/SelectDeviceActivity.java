/*
 * Lets the user pick one entry from a list of options, shown as radio buttons under a title, both
 * taken from the launching intent's extras. Pressing the button returns the chosen text as
 * EXTRA_SELECTED_OPTION with result code 1, and RegistrationFlowActivity handles it after
 * resuming. Leaving any other way sets no result, which the caller treats as a cancel.
 * selectedIndex follows the checked button and is kept across recreation.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

public class SelectDeviceActivity extends FragmentActivity
{
    /**
     * Index into the options array, matching the radio button ids, and starting at the first
     * option.
     */
    private int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug("SelectDeviceActivity.onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_device_activity);

        Intent intent = getIntent();
        String screenTitle = intent.getExtras().getString("EXTRA_TITLE");
        final String[] options = intent.getExtras().getStringArray("EXTRA_OPTIONS");

        @SuppressWarnings("deprecation")
        TextView bodyText = (TextView) findViewById(R.id.titleText);
        bodyText.setText(screenTitle);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        for (int i = 0; i < options.length; i++)
        {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(options[i]);
            // Each button's id is its position, so a checked id indexes options directly; for
            // example, checking the third button gives id 2 and options[2].
            radioButton.setId(i);
            radioButton.setTextColor(getResources().getColor(R.color.copy_text));
            radioGroup.addView(radioButton);
        }
        // The listener is attached only after this call, so this preselection sets no callback and
        // selectedIndex stays 0.
        radioGroup.check(selectedIndex);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // RadioGroup reports -1 when the check is cleared; ignoring it keeps the last real
                // choice.
                if (checkedId >= 0)
                {
                    selectedIndex = checkedId;
                }
            }
        });

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectedIndex >= 0)
                {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_SELECTED_OPTION", options[selectedIndex]);
                    // The result code 1 is what the calling activity checks before reading the
                    // selected option.
                    setResult(1, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Utils.logDebug("SelectDeviceActivity.onSaveInstanceState");

        savedInstanceState.putInt("selected_index", selectedIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Utils.logDebug("SelectDeviceActivity.onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate, so the value restored here overrides the 0 used in
        // onCreate; a missing key gives 0.
        selectedIndex = savedInstanceState.getInt("selected_index", 0);
    }
}
