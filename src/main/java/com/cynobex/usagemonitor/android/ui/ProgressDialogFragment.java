package com.cynobex.usagemonitor.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * An indeterminate progress dialog that the user cannot cancel. It stays up until it is dismissed
 * by its tag through dismissDialog.
 */
public class ProgressDialogFragment extends BaseDialogFragment
{
    /**
     * Shows the progress dialog under the tag, unless one is already showing under it.
     */
    public static void showProgress(FragmentActivity activity, String message, String tag)
    {
        if (findDialog(activity, tag) == null)
        {
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            dialog.setArguments(args);
            dialog.setCancelable(false);
            dialog.showDialog(activity, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString("message"));
        return dialog;
    }
}
