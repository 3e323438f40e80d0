package com.cynobex.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Data from the network
 */
public class NetworkResponse {
  
  /**
   * Null when the request failed or the status was not 200. Status is -1 when no HTTP status was
   * obtained.
   */
  private final byte[] body;
  private final int status;
  
  /**
   * Create the response
   * 
   * @param body
   * @param status
   */
  public NetworkResponse(byte[] body, int status) {
    super();
    this.body = body;
    this.status = status;
  }
  
  /**
   * The HTTP status of the response
   * 
   * @return status code
   */
  public final int getStatus() {
    return status;
  }
  
  /**
   * The response body
   * 
   * @return response as a byte array
   */
  public final byte[] getBody() {
    return body;
  }
  
  /**
   * Get the body as a string
   * 
   * @return the body text, or null if there is no body
   */
  public final String getBodyString() {
    // Decodes with the platform default charset.
    return body != null ? new String(body) : null;
  }
 
  /**
   * Get the body as a JSONObject 
   *
   * @return the JSONObject
   * @throws JSONException 
   */
  public final JSONObject getJson() throws JSONException {
    // Returns null for a null body or when the top-level value is not a JSON object, such as an
    // array. Malformed text throws JSONException from nextValue.
    JSONObject json = null;
    if (body != null) {
      JSONTokener jsonTokener = new JSONTokener(getBodyString());
      Object obj = jsonTokener.nextValue();

      if (obj == null || !(obj instanceof JSONObject)) {
        UMApplication.getEnvironment().logError("Invalid response received: "+ obj);
      } else {
        json = (JSONObject) obj;
      }
    }
    return json;
  }
}
