/*
 * Runs a request to the given URL with no query parameters and wraps the raw response, unchanged,
 * in a ResponseResult.
 */
package com.cynobex.usagemonitor.android.network;

public class ResultRequest extends NetworkRequest<ResponseResult> {
  
  /**
   * Constructor 
   * 
   * @param url used in the network transaction
   */
  public ResultRequest(String url) {
    super(url, null);
  }

  @Override
  public ResponseResult parse(NetworkResponse nr) {
    return wrap(nr);
  }

  public ResponseResult wrap(NetworkResponse raw) {
    return new ResponseResult(raw);
  }
}
