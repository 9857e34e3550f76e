/*
 * Requests upload information for a log type and keeps the parsed BraravikUploadLogJson, whose
 * session code and upload URL the two getters expose. Step 0 sends under step 1, and step 1
 * handles the reply. The task shares its simple name with the request class, so the request is
 * named with its full package.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikUploadLogJson;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;

/**
 * Requests upload information for a log of the given type and keeps the
 * session code and upload URL returned by the server.
 */
public class UploadLogRequest extends BraravikTask {
    private int logType;

    private BraravikUploadLogJson uploadLog;

    /**
     * Both getters return null before a 20200 reply or when its data parsed to null. They read the
     * same stored object, so they always describe one reply.
     */
    public String getSessionCode() {
        return uploadLog == null ? null : uploadLog.getSessionCode();
    }

    public String getUploadUrl() {
        return uploadLog == null ? null : uploadLog.getUploadUrl();
    }

    public UploadLogRequest(Account2 account, int inLogType) {
        super(account);
        logType = inLogType;
    }

    @Override
    protected boolean onResponse(int step, HttpClientBase.ResultCode result, HttpClientBase.Response response) {
        switch (step) {
            case 0:
                sendRequest(1, new app.net.request.UploadLogRequest(getContext(), logType));
                break;

            case 1: {
                if (result == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && 200 == response.getStatusCode()) {
                    int apiErrCode = response.getResult();
                    String message = response.getMessages();
                    resetCommands(response.getCommands());
                    String data = response.getData();

                    // 20200 stores the upload data and returns without parsing messages. The six
                    // listed codes wait two seconds before parseMessages, and other codes parse at
                    // once.
                    switch (apiErrCode) {
                        case 20200: {
                            uploadLog = NumberAdapters.getGson().fromJson(data, BraravikUploadLogJson.class);
                            return super.onResponse(step, result, response);
                        }

                        case 40417:
                        case 40422:
                        case 41401:
                        case 41403:
                        case 41404:
                        case 42404: {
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
}
