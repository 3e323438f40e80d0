/*
 * Reduces a NetworkResponse to a success flag and its body as text, both fixed when the result is
 * built.
 */
package com.cynobex.usagemonitor.android.network;

import java.net.HttpURLConnection;

public class ResponseResult {
  
  private final boolean success;
  private final String body;

  public final boolean isSuccess() {
    return success;
  }

  public final String getBody() {
    return body;
  }

  /**
   * Constructor 
   * 
   * @param raw
   */
  public ResponseResult(NetworkResponse raw) {
    // Only HTTP 200 succeeds; the -1 status given to failed or cancelled requests counts as
    // failure.
    this.success = raw.getStatus() == HttpURLConnection.HTTP_OK;
    this.body = raw.getBodyString();
  }
}
