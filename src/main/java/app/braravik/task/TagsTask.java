/*
 * Loads the tag list with a single request. Token 0 sends a TagListRequest, and a 20200 reply is
 * parsed into tagsJson for getTags. For any other code the messages are parsed, after a 2000 ms
 * pause for the four listed codes.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikTagsJson;

import java.net.HttpURLConnection;

import braravik.core.Account2;
import braravik.core.NumberAdapters;
import braravik.http.HttpClientBase;
import app.net.request.TagListRequest;

public class TagsTask extends BraravikTask {
    private BraravikTagsJson tagsJson;

    public TagsTask(Account2 context) {
        super(context);
    }

    public BraravikTagsJson getTags() {
        // Returns null until a 20200 reply has been parsed.
        return tagsJson;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(1, new TagListRequest(getContext()));
                break;
            }
            case 1: {
                // Transport failures and non-200 replies skip parsing and go straight to the base
                // class.
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    int braravikCode = response.getResult();
                    String errJsonStr = response.getMessages();
                    resetCommands(response.getCommands());

                    final String dataJsonStr = response.getData();
                    switch (braravikCode) {
                        case 20200: {
                            tagsJson = NumberAdapters.getGson().fromJson(dataJsonStr, BraravikTagsJson.class);
                            return super.onResponse(token, resultCode, response);
                        }
                        // A shorter pause list than most tasks here: 40402 and 40422 are parsed
                        // without waiting.
                        case 40417:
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
                    // Reached by every code except 20200.
                    parseMessages(errJsonStr);
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }
}
