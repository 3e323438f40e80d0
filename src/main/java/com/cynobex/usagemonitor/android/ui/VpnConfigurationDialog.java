/*
 * A dialog fragment that shows a VPN profile name and its connection state, with buttons chosen
 * from those two values. newInstance stores both in the fragment arguments, onCreateDialog reads
 * them back, and buildDialog assembles the AlertDialog. The fragment must therefore be created
 * through newInstance, because the bare constructor leaves the arguments unset. A profile whose
 * name differs from the application name is treated as system-managed and gets a Configure button
 * that opens the system VPN settings. The button handlers cast the host activity to
 * VpnConfigurationActivity to close it, so the dialog must be shown from that activity.
 */
package com.cynobex.usagemonitor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.cynobex.usagemonitor.android.VpnConfigurationManager;
import com.quavatix.android.vpnlib.VpnConfiguration;
import com.quavatix.android.vpnlib.VpnManager;
import com.quavatix.android.vpnlib.VpnState;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

import java.util.EnumSet;
import java.util.List;

/**
 * A dialog which displays information about the current VPN configuration.
 */
public class VpnConfigurationDialog extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * arguments set by newInstance are restored with the fragment.
     */
    public VpnConfigurationDialog() {}

    public static VpnConfigurationDialog newInstance(VpnConfiguration configuration, VpnState state) {
        Bundle bundle = new Bundle();
        // The keys "configuration" and "state" must match the ones read in onCreateDialog.
        bundle.putParcelable("configuration", configuration);
        bundle.putParcelable("state",state);
            
        VpnConfigurationDialog dialog = new VpnConfigurationDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        VpnConfiguration configuration = args.getParcelable("configuration");
        VpnState state = args.getParcelable("state");

        return buildDialog(configuration,state);
    }

    private AlertDialog buildDialog(VpnConfiguration configuration , VpnState state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        UMApplication app = (UMApplication)getActivity().getApplication();
        UMApplicationResources resources = app.getApplicationResources();
        
        builder.setTitle(resources.getVpnConfigurationDialogTitle());
        String applicationName = resources.getApplicationName();
        String profileLabel = resources.getVpnConfigurationDialogProfileLabel();
        String statusLabel = resources.getVpnConfigurationDialogStatusLabel();

        // Final because the listeners below read it. For example, an app named "Monitor" with a
        // profile named "Monitor" counts as the app's own profile; any other name, including null,
        // counts as system-managed.
        final boolean isManagedBySystem = !applicationName.equals(configuration.profileName);
        String stateString = state.name();
        
        // Turns the enum name into sentence case, so CONNECTED becomes "Connected". Names shorter
        // than two characters are left unchanged.
        if (stateString.length() >= 2) {
            
            stateString = Character.toUpperCase(stateString.charAt(0)) + stateString.toLowerCase().substring(1);
        }
        
        // The message has two lines, for example "<profile label>: Monitor" and "<status label>:
        // Connected", using labels taken from the resources.
        builder.setMessage(profileLabel + ": " + configuration.profileName + "\n" + statusLabel + ": " + stateString);

        if (isManagedBySystem) {

            builder.setPositiveButton("Configure", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent("android.net.vpn.SETTINGS");
                    // The action is resolved against installed activities rather than started
                    // directly, so that a specific settings activity can be chosen.
                    List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    
                    for (ResolveInfo resolveInfo : activities) {
                        
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        
                        // Only the first activity whose class name starts with
                        // com.android.settings is launched. If none matches, nothing is started
                        // and closeScreen is not called.
                        if (activityInfo.name.startsWith("com.android.settings")) {
                            
                            intent.setClassName(activityInfo.packageName, activityInfo.name);
                            startActivity(intent);
                            dismiss();    
                            ((VpnConfigurationActivity)getActivity()).closeScreen();
                            break;
                        }
                    }
                }
            });
        }

        // Disconnect is offered only for CONNECTED, UNKNOWN and UNUSABLE; every other state gets
        // no Disconnect button.
        boolean canDisconnect = EnumSet.of(VpnState.CONNECTED, VpnState.UNKNOWN, VpnState.UNUSABLE).contains(state);

        if (canDisconnect) {
            
            builder.setNeutralButton("Disconnect", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VpnManager vpnManager = ((VpnConfigurationActivity)getActivity()).getVpnManager();
                    
                    if (vpnManager != null) {
                    
                        // A system-managed profile is stopped through the VpnManager, while the
                        // app's own profile is turned off by sending a disabled configuration. If
                        // the manager is null, a toast is shown and neither path runs.
                        if (isManagedBySystem) {
                         
                            vpnManager.stop();
                        } 
                        else {
                            
                            VpnConfigurationManager.sendDisabledConfiguration(getActivity().getApplicationContext());
                        }
                    } 
                    else {
                        
                        Toast.makeText(getActivity().getApplicationContext(), "Could not retrieve VPN Manager, unable to stop connection!", Toast.LENGTH_SHORT).show();
                    }
                    
                    ((VpnConfigurationActivity)getActivity()).closeScreen();
                }
            });
        }
    
        
        // Cancel uses the platform's localized label, and it always dismisses the dialog and
        // closes the host screen.
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dismiss();
                ((VpnConfigurationActivity)getActivity()).closeScreen();
            }
        });

        return builder.create();
    }
}
