package com.cynobex.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.UMApplication;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a registration: {"status":"ok","clientId":".."},
 * {"status":"invalidCredentials"}, {"status":"selectClientIdentifier","title":"..",
 * "clientIdentifiers":[..]} or {"status":"error","message":".."}.
 */
public class RegistrationResponse {

  public enum RegistrationStatus {
    SUCCESSFUL,
    INVALID_CREDENTIALS,
    NETWORK_ERROR,
    UNKNOWN_RESPONSE,
    ERROR_RESPONSE,
    SELECT_CLIENT_IDENTIFIER
  }

  private RegistrationStatus status;
  private String clientId;
  private String title;
  private String[] clientIdentifiers;

  /**
   * A status other than 200, or no answer, is NETWORK_ERROR; a body that is not JSON or has an
   * unknown status is UNKNOWN_RESPONSE.
   */
  public RegistrationResponse(NetworkResponse raw) {
    if (raw.getStatus() != HttpURLConnection.HTTP_OK) {
      status = RegistrationStatus.NETWORK_ERROR;
    } else {
      status = RegistrationStatus.UNKNOWN_RESPONSE;
      try {
        JSONObject json = raw.getJson();
        String value = json != null ? json.optString("status") : "";
        if (value.equals("ok")) {
          clientId = json.optString("clientId", null);
          status = RegistrationStatus.SUCCESSFUL;
        } else if (value.equals("invalidCredentials")) {
          status = RegistrationStatus.INVALID_CREDENTIALS;
        } else if (value.equals("selectClientIdentifier")) {
          title = json.optString("title", null);
          JSONArray identifiers = json.getJSONArray("clientIdentifiers");
          clientIdentifiers = new String[identifiers.length()];
          for (int i = 0; i < identifiers.length(); i++) {
            clientIdentifiers[i] = identifiers.getString(i);
          }
          status = RegistrationStatus.SELECT_CLIENT_IDENTIFIER;
        } else if (value.equals("error")) {
          UMApplication.getEnvironment().logWarning("Registration error: " + json.optString("message"));
          status = RegistrationStatus.ERROR_RESPONSE;
        }
      } catch (JSONException e) {
        UMApplication.getEnvironment().logError("RegistrationResponse invalid body: " + e.getMessage());
      }
    }
  }

  public RegistrationStatus getStatus() {
    return status;
  }

  /**
   * Set when SUCCESSFUL.
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * The screen title, set when SELECT_CLIENT_IDENTIFIER.
   */
  public String getTitle() {
    return title;
  }

  /**
   * The identifiers to choose from, set when SELECT_CLIENT_IDENTIFIER.
   */
  public String[] getClientIdentifiers() {
    return clientIdentifiers;
  }
}
