package com.cynobex.usagemonitor.android.network;

import java.util.HashMap;
import java.util.Map;

/**
 * GET url?id=clientId&amp;revision=revision. The server answers with the client's settings when it
 * holds a newer revision, and with {} otherwise.
 */
public class SettingsRequest extends NetworkRequest<SettingsResponse> {

  public SettingsRequest(String url, String clientId, int revision) {
    super(url, buildParams(clientId, revision));
  }

  private static Map<String, String> buildParams(String clientId, int revision) {
    Map<String, String> params = new HashMap<String, String>();
    if (clientId != null) {
      params.put("id", clientId);
    }
    params.put("revision", String.valueOf(revision));
    return params;
  }

  @Override
  public SettingsResponse parse(NetworkResponse rawResponse) {
    return new SettingsResponse(rawResponse);
  }
}
