/*
 * Asks the server for an event code of an integer event type through a GetEventCodeRequest and
 * keeps the parsed BraravikEventJson. Step 0 sends under step 1. Step 1 stores the reply on 20200,
 * or else delays on the listed codes before parsing messages. getEventCode unwraps the stored
 * object, and getKind returns the type that was asked for.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikEventJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.GetEventCodeRequest;

/**
 * Requests an event code for the given event type and keeps the event returned by the server.
 */
public class EventRequest extends BraravikTask {
    /**
     * -1 is only an initializer; the constructor always overwrites it, so getKind returns the
     * constructor's argument.
     */
    private int eventType = -1;
    /**
     * Holds the whole reply object; getEventCode returns its inner code, or null before a 20200
     * reply.
     */
    private BraravikEventJson eventCode;

    public EventRequest(Account2 account, int inEventType) {
        super(account);
        eventType = inEventType;
    }

    public BraravikEventJson.BraravikEventCodeJson getEventCode() {
        return eventCode == null ? null : eventCode.getEventCode();
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new GetEventCodeRequest(getContext(), eventType));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // 20200 stores the reply and returns without parsing messages. The fourteen
                    // listed codes sleep two seconds first. 84025 and 84035 are not listed, and
                    // there is no mapHttpToState override, so those codes parse at once and keep
                    // the base state.
                    switch (apiErrCode) {
                        case 20200: {
                            eventCode = NumberAdapters.getGson().fromJson(data, BraravikEventJson.class);
                            return super.onResponse(step, result, response);
                        }

                        case 40417:
                        case 40422:
                        case 84034:
                        case 84036:
                        case 84041:
                        case 84042:
                        case 84044:
                        case 84091:
                        case 84161:
                        case 84162:
                        case 85030:
                        case 41401:
                        case 41403:
                        case 41404: {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
                        }
                    }

                    parseMessages(message);
                }

                break;
            }
        }

        return super.onResponse(step, result, response);

    }

    /**
     * Returns the event type passed to the constructor.
     */
    public int getKind() {
        return eventType;
    }
}
