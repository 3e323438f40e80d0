package com.cynobex.usagemonitor.android.network;

import com.cynobex.usagemonitor.android.DeviceEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * GET url?clientType=..&amp;email=..&amp;password=.. (or &amp;provId=..) [&amp;groupCode=..]
 * [&amp;deviceIdentifier=..] followed by the device fields deviceId, deviceIdVersion, osName,
 * osVersion, deviceManufacturer, deviceModel, appVersion and brandId. Null values are left out.
 */
public class RegistrationRequest extends NetworkRequest<RegistrationResponse> {

  public enum ClientType {
    PASSIVE, SURVEY
  }

  /**
   * Registers with an account email address and password.
   */
  public RegistrationRequest(String url, String email, String password, String groupCode, String deviceIdentifier,
      ClientType clientType, DeviceEnvironment environment) {
    super(url, buildParams(clientType, environment,
        "email", email, "password", password, "groupCode", groupCode, "deviceIdentifier", deviceIdentifier));
  }

  /**
   * Registers with a provisioning id.
   */
  public RegistrationRequest(String url, String provId, String groupCode, String deviceIdentifier,
      ClientType clientType, DeviceEnvironment environment) {
    super(url, buildParams(clientType, environment,
        "provId", provId, "groupCode", groupCode, "deviceIdentifier", deviceIdentifier));
  }

  private static Map<String, String> buildParams(ClientType clientType, DeviceEnvironment environment, String... namesAndValues) {
    Map<String, String> params = new HashMap<String, String>();
    put(params, "clientType", clientType.name());
    for (int i = 0; i < namesAndValues.length; i += 2) {
      put(params, namesAndValues[i], namesAndValues[i + 1]);
    }
    // The device id comes first: it may create the GUID that sets the id version.
    put(params, "deviceId", environment.getDeviceId());
    put(params, "deviceIdVersion", String.valueOf(environment.getDeviceIdVersion()));
    put(params, "osName", environment.getOsName());
    put(params, "osVersion", environment.getOsVersion());
    put(params, "deviceManufacturer", environment.getManufacturer());
    put(params, "deviceModel", environment.getModel());
    put(params, "appVersion", environment.getAppVersion());
    put(params, "brandId", environment.getPackageName());
    return params;
  }

  private static void put(Map<String, String> params, String name, String value) {
    if (value != null) {
      params.put(name, value);
    }
  }

  @Override
  public RegistrationResponse parse(NetworkResponse rawResponse) {
    return new RegistrationResponse(rawResponse);
  }
}
