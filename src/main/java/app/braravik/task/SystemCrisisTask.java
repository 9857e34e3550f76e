/*
 * Fetches the service status as XML with one request and keeps it for getNotification, which wraps
 * its info in a notification object. Token 0 sends the request. A 200 reply is read with Simple
 * XML in non-strict mode, and a read failure is logged and leaves crisisXml unset.
 */
package app.braravik.task;

import com.galsario.braravik.json.BraravikNotificationJson;
import com.galsario.remote.braravik2.xml.BraravikSystemcrisis;

import java.net.HttpURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import braravik.core.Account2;
import braravik.http.HttpClientBase;
import app.net.request.BeStatusRequest;

public class SystemCrisisTask extends BraravikTask {
    private BraravikSystemcrisis crisisXml;

    public SystemCrisisTask(Account2 context) {
        super(context);
    }

    public BraravikNotificationJson getNotification() {
        // Returns null when no status XML was read; otherwise returns a new wrapper on each call.
        return (crisisXml != null) ? new BraravikNotificationJson(crisisXml.getInfo()) : null;
    }

    @Override
    protected boolean onResponse(int token, HttpClientBase.ResultCode resultCode, HttpClientBase.Response response) {
        switch (token) {
            case 0: {
                sendRequest(1, new BeStatusRequest(getContext()));
                break;
            }
            case 1: {
                if (resultCode == HttpClientBase.ResultCode.HTTP_RESULT_SUCC && HttpURLConnection.HTTP_OK == response.getStatusCode()) {
                    Serializer serializer = new Persister();
                    try {
                        // Unlike the login flow, the result code reaches the base class unchanged
                        // whether or not the XML was read.
                        crisisXml = serializer.read(BraravikSystemcrisis.class, response.getBody(), false);
                    } catch (Exception e) {
                        logger.error("Exception\n", e);
                    }
                }
                break;
            }
        }
        return super.onResponse(token, resultCode, response);
    }
}
