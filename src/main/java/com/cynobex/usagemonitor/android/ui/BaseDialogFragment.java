package com.cynobex.usagemonitor.android.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Base of the app's dialogs. Each dialog is shown in an activity under a tag, by which it is later
 * found and dismissed.
 */
public class BaseDialogFragment extends DialogFragment
{
    /**
     * Dismisses the dialog shown under the tag; does nothing when there is none.
     */
    public static void dismissDialog(FragmentActivity activity, String tag)
    {
        BaseDialogFragment dialog = findDialog(activity, tag);
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Returns the dialog shown under the tag, or null.
     */
    public static BaseDialogFragment findDialog(FragmentActivity activity, String tag)
    {
        return (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void showDialog(FragmentActivity activity, String tag)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        show(fragmentManager, tag);
        // Run at once, so that findDialog and dismissDialog see the dialog straight after this
        // call.
        fragmentManager.executePendingTransactions();
    }
}
