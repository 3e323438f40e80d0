package com.cynobex.usagemonitor.android;

import com.cynobex.usagemonitor.android.network.RegistrationRequest;
import com.cynobex.usagemonitor.android.network.RegistrationResponse;
import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.quavatix.usagemonitor.android.BroadcastSender;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

/**
 * Registers the device as a passive client on its own thread, with a provisioning id when one is
 * given, otherwise with the user name and password. Success is reported by SurveyManager once the
 * survey registration that follows is done; failures and the request to pick a client identifier
 * are broadcast from here.
 */
public class PassiveRegistrar extends Thread
{
    private final String provisionId;
    private final String userName;
    private final String password;
    private final String accountGroup;
    private final String laid;

    public PassiveRegistrar(String provisionId, String userName, String password, String accountGroup, String laid)
    {
        super("PassiveRegistrar");
        this.provisionId = provisionId;
        this.userName = userName;
        this.password = password;
        this.accountGroup = accountGroup;
        this.laid = laid;
    }

    @Override
    public void run()
    {
        DeviceEnvironment environment = UMApplication.getEnvironment();
        AppSettings settings = environment.getPassiveSettings();
        BroadcastSender sender = BroadcastSender.getInstance(environment.getAppContext());

        String url = settings.getString("urlRegistration");
        RegistrationRequest request;
        if (provisionId != null)
        {
            request = new RegistrationRequest(url, provisionId, accountGroup, laid,
                    RegistrationRequest.ClientType.PASSIVE, environment);
        }
        else
        {
            request = new RegistrationRequest(url, userName, password, accountGroup, laid,
                    RegistrationRequest.ClientType.PASSIVE, environment);
        }
        RegistrationResponse response = request.run();

        switch (response.getStatus())
        {
        case SUCCESSFUL:
            // The new account has agreed no terms yet: nothing is written for it until its licence
            // flow accepts them.
            ((UMApplication) environment.getAppContext()).declinedTerms();
            // The revision goes back to 0 so the new client gets all of its settings.
            SettingsEditor editor = settings.edit();
            editor.putString("clientId", response.getClientId());
            editor.putInteger("revision", 0);
            if (provisionId != null)
            {
                editor.putString("provId", provisionId);
                editor.remove("userEmailAddress");
            }
            else
            {
                editor.putString("userEmailAddress", userName);
                editor.remove("provId");
            }
            editor.commit();
            settings.syncNow();
            SurveyManager.getInstance().onPassiveRegistrationComplete();
            break;

        case SELECT_CLIENT_IDENTIFIER:
            sender.sendSelectClientIdentifier(response.getTitle(), response.getClientIdentifiers());
            break;

        case INVALID_CREDENTIALS:
            sender.sendRegistrationFailed(0);
            break;

        case NETWORK_ERROR:
            sender.sendRegistrationFailed(1);
            break;

        case UNKNOWN_RESPONSE:
            sender.sendRegistrationFailed(2);
            break;

        default:
            sender.sendRegistrationFailed(3);
            break;
        }
    }
}
