/*
 * Holds the identity of the reporting client and renders it as the comma list that forms the first
 * part of ApiClient's cookie. Protocol version, platform, app type and OS type keep fixed
 * defaults.
 */
package app.braravik.api;

import android.text.TextUtils;

public class ClientInfo {
  private String protocolVersion = "3";
  private String platform = "2";
  private String appType = "1";
  private String clientVersion = "0.0.0.0";
  private String clientId = "";
  private String osType = "2";
  private String osVersion = "0";
  private String devType = "0";

  public void setDevType(String devType) {
    this.devType = devType;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public void setOsType(String osType) {
    this.osType = osType;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void setClientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
  }

  @Override
  public String toString() {
    if (TextUtils.isEmpty(clientId)) {
      throw new AssertionError("clientId (UUID) should not be null");
    }
    if ("0".equals(devType)) {
      throw new AssertionError("clientDevType should not be 0");
    }
    return String.format("ver=%s,p=%s,a=%s,v=%s,id=%s,os=%s,osver=%s,d=%s", protocolVersion, platform, appType, clientVersion, clientId, osType, osVersion, devType);
  }
}
