package com.cynobex.usagemonitor.android.network;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.quavatix.usagemonitor.android.UMApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Base class for a network request whose raw response is parsed into a result
 *
 * @param <T> the type of object that will be returned from the request 
 */
public abstract class NetworkRequest<T> {

  /**
   * Null when buildUrl could not form a valid URL. In that case execute reports status -1 and
   * never connects.
   */
  private final URL url;
  private boolean cancelled;

  /**
   * Constructor 
   * 
   * @param url used in the network transaction
   */
  public NetworkRequest(String url, Map<String, String> params) {
    Preconditions.checkNotNull(url, "Null URL passed into constructor");
    // The URL is fixed here, so entries added to the params map later are not sent.
    this.url = buildUrl(url, params);
  }
  
  /**
   * Aborts the request: run() then returns the status -1 response without connecting
   */
  public void cancel() {
    cancelled = true;
  }
  
  private static URL buildUrl(String url, Map<String,String> params) {
    URL urlObject;
    // Each parameter is appended as an encoded query pair in map iteration order. A null map
    // leaves the URL as given.
    Uri.Builder builder = Uri.parse(url).buildUpon();
    if (params != null) {
      for (String key : params.keySet()) {
        builder.appendQueryParameter(key, params.get(key));
      }
    }
    try {
      urlObject = new URL(builder.toString());
    } catch (MalformedURLException mue) {
      UMApplication.getEnvironment().logError("MalformedURLException " + mue.getMessage());
      urlObject = null;
    }
    return urlObject;
  }

  /**
   * Performs the network request, and returns the parsed return value
   * 
   * @return the parsed response
   */
  public final T run() {
    // The flag is read when run is called, so cancel() only affects this request if it comes
    // first.
    return parse(execute(url, cancelled));
  }

  /**
   * Make the request.
   * 
   * @return A NetworkResponse holding the body and status of the server call,
   *         with status -1 if the request failed.
   */
  private static NetworkResponse execute(URL url, boolean cancelled) {
    byte[] content = null;
    int httpStatusCode;
    HttpURLConnection huc = null;
    try {
      // A null URL, a cancelled request and any IOException give status -1 with a null body, so
      // parse never sees an exception.
      if (url == null) {
        UMApplication.getEnvironment().logError("UMNetworkRequest URL is null");
        httpStatusCode = -1;
      } else if (cancelled) {
        httpStatusCode = -1;
      } else {
        UMApplication.getEnvironment().logDebug("UMNetworkRequest Opening connection to " + url);
        huc = (HttpURLConnection) url.openConnection();
        // Both timeouts are 30 seconds. A stalled server surfaces as an IOException and status -1.
        huc.setReadTimeout(30000);
        huc.setConnectTimeout(30000);
        
        httpStatusCode = huc.getResponseCode();
        UMApplication.getEnvironment().logDebug("UMNetworkRequest httpStatusCode: " + httpStatusCode);
        // Only a 200 reads the body. Any other status returns a null body.
        if (httpStatusCode == HttpURLConnection.HTTP_OK) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int len;
          // Copies the body in 1 KB chunks until read returns -1 at end of stream, or 0.
          while ((len = huc.getInputStream().read(buffer)) > 0) {
            baos.write(buffer, 0, len);
          }
          content = baos.toByteArray();
        }
      }
    } catch (IOException e) {
      UMApplication.getEnvironment().logError("UMNetworkRequest exception: " + e.getMessage());
      httpStatusCode = -1;
    } finally {
      if (huc != null) {
        huc.disconnect();
      }
    }
    
    return new NetworkResponse(content,httpStatusCode);
  }
  
  /**
   * The implementation should parse the {@link NetworkResponse} to create its
   * expected response object
   * 
   * @param rawResponse from the server
   * @return the parsed response object
   */
  public abstract T parse(NetworkResponse rawResponse);
}
