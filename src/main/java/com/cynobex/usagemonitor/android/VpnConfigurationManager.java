package com.cynobex.usagemonitor.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsChange;
import com.cynobex.usagemonitor.android.ui.CertificateNotification;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.quavatix.android.vpnlib.VpnConfiguration;
import com.quavatix.android.vpnlib.VpnManager;
import com.quavatix.android.vpnlib.VpnManagerService;
import com.quavatix.usagemonitor.android.UMApplication;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Sends the app's VPN configuration to VpnManagerService, built from the VPN settings the server
 * gives: vpnEnabled, vpnHost, vpnUsername, vpnPassword, and the intervals vpnCheckInterval and
 * vpnRetryUnusableConnectionInterval (in seconds). The profile is named after the app, which is
 * how the VPN configuration dialog tells the app's connection from the system's.
 * <p/>
 * It also shows the certificate notification while the settings carry a root certificate
 * (rootCertificate, PEM) that is not installed yet.
 */
public class VpnConfigurationManager {

    // Passive settings that make the configuration be sent again when modified
    private final ImmutableSet<String> vpnSettingKeys = ImmutableSet.of(
            "vpnEnabled",
            "vpnHost",
            "vpnUsername",
            "vpnPassword",
            "vpnCheckInterval",
            "vpnRetryUnusableConnectionInterval");

    private final Context context;

    private VpnConfigurationManager(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Called once by the application, after the environment exists. Sends an enabled
     * configuration and sets the certificate notification at once, and both again whenever their
     * settings change.
     */
    public static void initialise(Context applicationContext) {
        VpnConfigurationManager manager = new VpnConfigurationManager(applicationContext);
        EventHub.getInstance().register(manager);
        // A disabled VPN cannot be running in a new process, so only an enabled one is sent.
        if (getPassiveSettings().getBoolean("vpnEnabled")) {
            sendConfiguration(applicationContext, false);
        }
        updateCertificateNotification(applicationContext);
    }

    @Subscribe
    public void onPassiveSettingsModified(SettingsChange event) {
        if (Sets.intersection(vpnSettingKeys, event.keysAffected).size() > 0) {
            sendConfiguration(context, false);
        }
        if (event.keysAffected.contains("rootCertificate") || event.keysAffected.contains("rootCertificateName")) {
            updateCertificateNotification(context);
        }
    }

    /**
     * immediate makes the manager apply the configuration again even when it has not changed.
     */
    public static void sendConfiguration(Context context, boolean immediate) {
        send(context, createConfiguration(context, getPassiveSettings().getBoolean("vpnEnabled")), immediate);
    }

    /**
     * Sends the app's configuration with the VPN disabled, which makes the manager drop the app's
     * connection.
     */
    public static void sendDisabledConfiguration(Context context) {
        send(context, createConfiguration(context, false), false);
    }

    private static VpnConfiguration createConfiguration(Context context, boolean enabled) {
        AppSettings settings = getPassiveSettings();
        String profileName = ((UMApplication) context.getApplicationContext()).getApplicationResources().getApplicationName();
        return new VpnConfiguration(
                Strings.nullToEmpty(settings.getString("vpnUsername")),
                Strings.nullToEmpty(settings.getString("vpnPassword")),
                Strings.nullToEmpty(settings.getString("vpnHost")),
                profileName,
                settings.getInteger("vpnCheckInterval") * 1000L,
                enabled,
                settings.getInteger("vpnRetryUnusableConnectionInterval") * 1000L);
    }

    private static void send(Context context, VpnConfiguration configuration, boolean immediate) {
        Intent intent = new Intent(context, VpnManagerService.class);
        intent.putExtra(VpnManager.INTENT_EXTRA_CONFIGURATION, configuration);
        intent.putExtra(VpnManager.INTENT_EXTRA_APPLY_IMMEDIATELY, immediate);
        context.startService(intent);
    }

    private static void updateCertificateNotification(Context context) {
        AppSettings settings = getPassiveSettings();
        boolean required = !TextUtils.isEmpty(settings.getString("rootCertificate"));
        CertificateNotification.setNotificationVisible(context,
                required && !isCertificateInstalled(settings.getString("rootCertificateName")));
    }

    /**
     * True when the system's CA store holds a certificate whose subject contains the name, e.g.
     * "CN=host,OU=CA,..." for the name "host,OU=CA,...".
     */
    private static boolean isCertificateInstalled(String name) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null);
            for (String alias : Collections.list(store.aliases())) {
                X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
                if (certificate.getSubjectX500Principal().getName().contains(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Without the store (before API 14) the certificate counts as not installed.
        }
        return false;
    }

    private static AppSettings getPassiveSettings() {
        return UMApplication.getEnvironment().getPassiveSettings();
    }
}
