/*
 * Builds a registration dialog whose visible fields come from two boolean arguments, and hands
 * what the user enters to the host activity through RegistrationListener callbacks. onCreateDialog
 * inflates the layout and keeps the three EditTexts in fields. onStart then sets the register and
 * help button handlers. The cancel button and onCancel both report a dismissal. The host calls
 * disableFields and enableFields to lock and unlock input while it works.
 */
package com.cynobex.usagemonitor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cynobex.usagemonitor.android.R;

/**
 * Asks for the registration details: a prov id when the "UseProvId" argument is set, otherwise an
 * email address, with a password when the "UsePassword" argument is set. What is entered goes to
 * the host activity, which must implement {@link RegistrationListener}. The dialog stays open on
 * submit; the host closes it when registration succeeds.
 */
public class RegistrationDialog extends BaseDialogFragment
{
    public interface RegistrationListener
    {
        /**
         * When the password field is hidden, its text is still read and passed as password.
         */
        void onCredentialsSubmitted(String emailAddress, String password);

        void onProvIdSubmitted(String provId);

        void onRegistrationDismissed();
    }

    private EditText provIdEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getArguments() must be non-null. A missing key reads as false, so with neither flag set
        // only the email field shows.
        final boolean useProvId = getArguments().getBoolean("UseProvId");
        boolean usePassword = getArguments().getBoolean("UsePassword");

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.registration_dialog, null);
        provIdEdit = (EditText) view.findViewById(R.id.RegistrationProvIdEdit);
        emailEdit = (EditText) view.findViewById(R.id.RegistrationEmailEdit);
        passwordEdit = (EditText) view.findViewById(R.id.RegistrationPasswordEdit);

        // Example: UseProvId false and UsePassword true shows email and password. UseProvId true
        // shows only the prov id, whatever UsePassword says.
        provIdEdit.setVisibility(useProvId ? View.VISIBLE : View.GONE);
        emailEdit.setVisibility(useProvId ? View.GONE : View.VISIBLE);
        passwordEdit.setVisibility((!useProvId && usePassword) ? View.VISIBLE : View.GONE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.register_dialog_title)
                .setView(view)
                // The register and help listeners are set in onStart, so that these buttons leave
                // the dialog open.
                .setPositiveButton(R.string.register_button_label, null)
                .setNeutralButton(R.string.register_help_button_label, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getListener().onRegistrationDismissed();
                    }
                })
                .create();
    }

    @Override
    public void onStart()
    {
        // super.onStart shows the dialog, and AlertDialog creates its buttons only then, so
        // getButton below would return null before this call.
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The prov id field's visibility, fixed in onCreateDialog, serves as the mode
                // flag, so no argument is read again here.
                if (provIdEdit.getVisibility() == View.VISIBLE)
                {
                    getListener().onProvIdSubmitted(provIdEdit.getText().toString().trim());
                }
                else
                {
                    // The email is trimmed but the password is not, so leading or trailing spaces
                    // in a password are kept.
                    getListener().onCredentialsSubmitted(emailEdit.getText().toString().trim(),
                            passwordEdit.getText().toString());
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The help screen opens over the dialog, which stays open behind it.
                startActivity(new Intent(getActivity(), RegistrationHelpActivity.class));
            }
        });
    }

    /**
     * Back or a touch outside the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Back and outside touches reach the host the same way as the cancel button.
        getListener().onRegistrationDismissed();
    }

    public void enableFields()
    {
        setFieldsEnabled(true);
    }

    public void disableFields()
    {
        setFieldsEnabled(false);
    }

    /**
     * Only the register button is switched, so help and cancel stay usable while the fields are
     * locked. getDialog() must already hold the AlertDialog.
     */
    private void setFieldsEnabled(boolean enabled)
    {
        provIdEdit.setEnabled(enabled);
        emailEdit.setEnabled(enabled);
        passwordEdit.setEnabled(enabled);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }

    private RegistrationListener getListener()
    {
        return (RegistrationListener) getActivity();
    }
}
