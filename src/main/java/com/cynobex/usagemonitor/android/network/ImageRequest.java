package com.cynobex.usagemonitor.android.network;

/**
 * GET of an image URL, which already names the image ("…/images/&lt;imageId&gt;.png"), so no
 * parameters are sent.
 */
public class ImageRequest extends NetworkRequest<ImageResponse> {

  public ImageRequest(String url, String imageId) {
    super(url, null);
  }

  @Override
  public ImageResponse parse(NetworkResponse rawResponse) {
    return new ImageResponse(rawResponse);
  }
}
