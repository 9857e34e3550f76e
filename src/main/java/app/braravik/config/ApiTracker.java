/*
 * Records a finished API call by building a flat tracking string and starting a TrackingRequest
 * for it. Identity fields come from the ApiConfig given to the first getInstance call, and later
 * configs are ignored. Recording stays off until setEnabled(true) is called.
 */
package app.braravik.config;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.braravik.core.config.request.TrackingRequest;
import braravik.core.DeviceType;

import java.net.HttpURLConnection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiTracker {
  private final static Logger logger = LoggerFactory.getLogger("ST-Braravik");
  private static ApiTracker instance = null;
  private ApiConfig config;
  private SharedPreferences prefs = null;
  private boolean enabled = false;
  private TrackingRequest request;

  /**
   * TrackingParams joins the client and call fields into one string. apiCode, error, time and
   * result start as null and render as "null" if they are never set.
   */
  public static class TrackingParams {
    private String protocolVersion = "1";
    private String platform = "2";
    private String appType = "1";
    private String clientVersion = "0.0.0.0";
    private String clientId = "";
    private String osType = "2";
    private String osVersion = "0";
    private String devType = "0";
    private String apiCode;
    private String error;
    private String time;
    private String result;

    public void setApiCode(String apiCode) {
      this.apiCode = apiCode;
    }

    public void setError(String error) {
      this.error = error;
    }

    public void setTime(String time) {
      this.time = time;
    }

    public void setResult(String result) {
      this.result = result;
    }

    public void setDevType(String devType) {
      this.devType = devType;
    }

    public void setClientId(String clientId) {
      this.clientId = clientId;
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
      return String.format("ver=%s,p=%s,a=%s,v=%s,id=%s,os=%s,osver=%s,d=%s,api=%s,r=%s,t=%s,error=%s",
          protocolVersion, platform, appType, clientVersion, clientId, osType,
          osVersion, devType, apiCode, result, time, error);
    }
  }

  private ApiTracker(ApiConfig config) {
    this.config = config;
  }


  public static ApiTracker getInstance(ApiConfig config) {
    if (instance == null) {
      instance = new ApiTracker(config);
    }
    return instance;
  }

  /**
   * The elapsed time is cast to int: a request made 250 ms earlier gives duration 250.
   */
  public void recordCall(Date requestTime, int responseCode, int api) {
    if (!enabled) {
      return;
    }
    logger.trace("+ api={}", api);
    /*
     * elapsed time since the request
     */
    Date now = new Date();
    int duration = (int) (now.getTime() - requestTime.getTime());
    /*
     * get result from response code: 0 none, 1 success, 2 retry, 3 cancelled
     */
    int result = 0;
    // 200 maps to 1, 408 to 2 and 0 to 3, which returns without sending; every other code leaves
    // 0.
    switch (responseCode) {
      case HttpURLConnection.HTTP_OK:
        result = 1;
        break;
      case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
        result = 2;
        break;
      case 0:
        result = 3;
        break;
    }
    if (3 == result) {
      logger.trace("- <User Cancel>");
      return;
    }
    /*
     * response code only when the result is none, "0" otherwise
     */
    String error = result == 0 ? Integer.toString(responseCode) : "0";
    TrackingParams params = new TrackingParams();
    params.setClientId(config.uuid);
    params.setClientVersion(config.clientVersion);
    params.setOsVersion(config.systemVersion);
    params.setDevType(Integer.toString(DeviceType.ANDROID.typeId));
    params.setApiCode(Integer.toString(api));
    params.setResult(Integer.toString(result));
    params.setTime(Integer.toString(duration));
    params.setError(error);
    // An AssertionError from toString, raised for an empty uuid or a device type id of 0, is not
    // caught here and reaches the caller. Only the latest request is kept in the field.
    request = new TrackingRequest(config, params.toString());
    request.start();
    logger.trace("-");
  }

  public Date now() {
    return new Date();
  }

  public void setEnabled(boolean on) {
    enabled = on;
  }
}
