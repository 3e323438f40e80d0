/*
 * Launched for the system VPN settings action, this screen shows the active VPN configuration in a
 * dialog over an empty full-screen layout. On each resume with that action it binds to
 * VpnManagerService. When the connection arrives, VpnServiceConnection takes the VpnManager from
 * the local binder, reads the active configuration and state, and shows VpnConfigurationDialog. If
 * no manager is available, it shows a toast and finishes. Each pause unbinds, so the binding lasts
 * only from resume to pause.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quavatix.android.vpnlib.VpnConfiguration;
import com.quavatix.android.vpnlib.VpnManager;
import com.quavatix.android.vpnlib.VpnManagerService;
import com.quavatix.android.vpnlib.VpnState;

/**
 * A VPN configuration activity is started when the user selects a VPN profile from Settings>VPN.</p>
 * <p/>
 * We use that approach to get the VPN configuration that is currently in use and display that to the user.</p>
 * <p/>
 * The activity will just contain a dialog to display the VPN configuration, it will have no UI as such.
 *
 */
public class VpnConfigurationActivity extends FragmentActivity {

    /**
     * One connection object is reused for every bind and unbind, because unbindService needs the
     * same instance that was bound.
     */
    private final VpnServiceConnection serviceConnection = new VpnServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty container only; the visible content is the dialog fragment.
        final FrameLayout layout = new FrameLayout(this);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(layout, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();

        if (intent.getAction().equals("android.net.vpn.SETTINGS")) {
            final Intent service = new Intent(this, VpnManagerService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; a false result means the
            // system cannot bind at all.
            final boolean willBind = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!willBind) {
                showErrorAndClose("Unable to configure VPN as failed to bind to VPN service.");
            }
        }
    }

    @Override
    protected void onPause() {
        // Only onResume's bind, made for the VPN settings action, is undone.
        if (getIntent().getAction().equals("android.net.vpn.SETTINGS")) {
            unbindService(serviceConnection);
        }
        super.onPause();
    }

    VpnManager getVpnManager() {
        // Null before the service connects and after it disconnects.
        return serviceConnection.vpnManager;
    }

    private void showConfigurationDialog(VpnConfiguration config, VpnState state) {
        // A null configuration shows nothing and leaves the empty screen open.
        if (config != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // An earlier dialog with the same tag is removed in the same transaction, so a rebind
            // on the next resume does not stack a second dialog.
            Fragment prev = fm.findFragmentByTag("vpn_configuration_dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the transaction on the back stack lets the back button dismiss the dialog by
            // popping it.
            ft.addToBackStack(null);
            final DialogFragment dialog = VpnConfigurationDialog.newInstance(config, state);
            dialog.show(ft, "vpn_configuration_dialog");
        }
    }

    public void closeScreen() {
        finish();
    }

    private void showErrorAndClose(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    class VpnServiceConnection implements ServiceConnection {
        VpnManager vpnManager;
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnManager = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder, meaning it runs in this
            // process.
            final VpnManagerService.LocalBinder binder = (VpnManagerService.LocalBinder) iBinder;
            vpnManager = binder.getVpnManager();

            if (vpnManager != null) {
                final VpnConfiguration config = vpnManager.getActiveConfiguration();
                final VpnState state = vpnManager.getState();
                showConfigurationDialog(config, state);
            } else {
                showErrorAndClose("Unable to configure VPN as VpnManager is null. Device API version may not be supported.");
            }

        }
    }
}
