/*
 * Sends a token through a UseKeyRequest and, on result 20200, keeps the parsed BraravikEventJson
 * so getEventCode can return its inner event code. Step 0 sends under step 1, and step 1 reads the
 * body. The mapHttpToState override adjusts the base mapping from HTTP status and result code to a
 * state number, turning two of the result codes that step 1 delays on into MAPPED_CODE.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikEventJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.UseKeyRequest;

/**
 * Sends the token to the server and keeps the event returned for it.
 * Results 84025 and 84035 with HTTP 200 are mapped to {@link #MAPPED_CODE}.
 */
public class EventCodeRequest extends BraravikTask {

    /**
     * Declared separately from EventRecordRequest.MAPPED_CODE with the same value 16, so an edit
     * to one does not change the other.
     */
    public static final int MAPPED_CODE = 16;
    private String token = null;
    private BraravikEventJson event;

    public EventCodeRequest(Account2 account, String inToken) {
        super(account);
        token = inToken;
    }

    public String getToken() {
        return token;
    }

    public BraravikEventJson.BraravikEventCodeJson getEventCode() {
        // Returns null both before a 20200 reply and when Gson produced no object from the data,
        // so callers cannot tell those cases apart.
        return event == null ? null : event.getEventCode();
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new UseKeyRequest(getContext(), token));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // On 20200 the event is stored before the base call, so getEventCode sees it
                    // afterwards, and messages are not parsed. The nineteen listed codes,
                    // including 84025 and 84035 that mapHttpToState remaps, sleep two seconds and
                    // then parse messages.
                    switch (apiErrCode) {
                        case 20200: {
                            event = NumberAdapters.getGson().fromJson(data, BraravikEventJson.class);
                            return super.onResponse(step, result, response);
                        }

                        case 40417:
                        case 40422:
                        case 84025:
                        case 84034:
                        case 84035:
                        case 84036:
                        case 84041:
                        case 84042:
                        case 84044:
                        case 84045:
                        case 84048:
                        case 84091:
                        case 84092:
                        case 84098:
                        case 84161:
                        case 84162:
                        case 84165:
                        case 84168:
                        case 85030:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;

                    }

                    parseMessages(message);
                }

                break;
            }
        }

        return super.onResponse(step, result, response);
    }

    @Override
    protected int mapHttpToState(int httpStatus, int apiErrCode) {
        // Starts from the base mapping and replaces it only for HTTP 200. For example, status 200
        // with 84035 gives 16, while status 200 with 40417, or any other status with 84025, keeps
        // the base result.
        int state = super.mapHttpToState(httpStatus, apiErrCode);
        switch (httpStatus) {
            case 200:
                switch (apiErrCode) {
                    case 84025:
                    case 84035:
                        state = MAPPED_CODE;
                        break;
                }
                break;
        }
        return state;
    }
}
