package com.cynobex.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.UMApplication;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings sent by the server: a flat JSON object, every value text.
 */
public class SettingsResponse {

  private final boolean successful;
  private final Map<String, String> settings;

  /**
   * Successful only for status 200 with a JSON object body. Non-string values are taken as
   * their text.
   */
  public SettingsResponse(NetworkResponse raw) {
    boolean successful = false;
    Map<String, String> settings = new HashMap<String, String>();
    if (raw.getStatus() == HttpURLConnection.HTTP_OK) {
      try {
        JSONObject json = raw.getJson();
        if (json != null) {
          Iterator<String> keys = json.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            settings.put(key, json.getString(key));
          }
          successful = true;
        }
      } catch (JSONException e) {
        UMApplication.getEnvironment().logError("SettingsResponse invalid body: " + e.getMessage());
      }
    }
    this.successful = successful;
    this.settings = settings;
  }

  public boolean isSuccessful() {
    return successful;
  }

  /**
   * Empty when not successful.
   */
  public Map<String, String> getSettings() {
    return settings;
  }
}
