/*
 * Builds the survey-definition GET: the definition id becomes the parameter map passed with the
 * URL to NetworkRequest, and parse wraps the raw answer in a DefinitionResponse.
 */
package com.cynobex.usagemonitor.android.network;

import java.util.HashMap;
import java.util.Map;

/**
 * GET url?id=definitionId. The body of a 200 answer is the survey definition JSON.
 */
public class DefinitionRequest extends NetworkRequest<DefinitionResponse> {

  public DefinitionRequest(String url, String definitionId) {
    super(url, buildParams(definitionId));
  }

  private static Map<String, String> buildParams(String definitionId) {
    Map<String, String> params = new HashMap<String, String>();
    // A null id sends no parameters at all.
    if (definitionId != null) {
      params.put("id", definitionId);
    }
    return params;
  }

  @Override
  public DefinitionResponse parse(NetworkResponse rawResponse) {
    return new DefinitionResponse(rawResponse);
  }
}
