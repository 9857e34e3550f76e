/*
 * Holds the fields of a single API call as strings and renders them as the key=value list that
 * ApiClient appends after the client fields in its cookie. Any field left unset renders as an
 * empty value, and the RESULT constants are the codes ApiClient derives from the HTTP status.
 */
package app.braravik.api;

import android.text.TextUtils;

public class ApiTrackingInfo {
  public final static int RESULT_NONE = 0;
  public final static int RESULT_SUCCESS = 1;
  public final static int RESULT_RETRY = 2;
  public final static int RESULT_CANCELLED = 3;
  private String apiCode = "";
  private String result = "";
  private String time = "";
  private String error = "";
  private String code = "";
  private String survey = "";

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

  public void setCode(String code) {
    this.code = code;
  }

  public void setSurvey(String survey) {
    this.survey = survey;
  }

  @Override
  public String toString() {
    // For example, apiCode "12", result "1" and time "250" render as
    // "api=12,r=1,t=250,error=,code=,svy="; an empty apiCode or "0" throws instead.
    if (TextUtils.isEmpty(apiCode) || apiCode.equals("0")) {
      throw new AssertionError("API tracking code should not be null or 0");
    }
    return String.format("api=%s,r=%s,t=%s,error=%s,code=%s,svy=%s", apiCode, result, time, error, code, survey);
  }

}
