package com.cynobex.usagemonitor.android.network;

import java.net.HttpURLConnection;

public class DefinitionResponse {

  private final boolean successful;
  private final String body;

  /**
   * Successful only for status 200. The body is the raw definition text, null without one.
   */
  public DefinitionResponse(NetworkResponse raw) {
    this.successful = raw.getStatus() == HttpURLConnection.HTTP_OK;
    this.body = raw.getBodyString();
  }

  public boolean isSuccessful() {
    return successful;
  }

  public String getBody() {
    return body;
  }
}
