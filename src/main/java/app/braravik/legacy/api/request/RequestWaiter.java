package app.braravik.legacy.api.request;

import app.braravik.request2.ApiTask;
import app.braravik.v2.api.request.SyncLoginTask;

/**
 * The legacy heartbeat's name for {@link SyncLoginTask}.
 */
public class RequestWaiter extends SyncLoginTask {
    public RequestWaiter(ApiTask task) {
        super(task);
    }
}
