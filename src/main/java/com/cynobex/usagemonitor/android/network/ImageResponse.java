package com.cynobex.usagemonitor.android.network;

import java.net.HttpURLConnection;

public class ImageResponse {

  private final boolean successful;
  private final byte[] imageData;

  /**
   * Successful only for status 200. The image bytes are the body as received.
   */
  public ImageResponse(NetworkResponse raw) {
    this.successful = raw.getStatus() == HttpURLConnection.HTTP_OK;
    this.imageData = raw.getBody();
  }

  public boolean isSuccessful() {
    return successful;
  }

  public byte[] getImageData() {
    return imageData;
  }
}
