package app.braravik.core.task.api;

import braravik.core.Account2;

/**
 * The cloud heartbeat service's name for {@link app.braravik.task2.HeartbeatTask}.
 */
public class BraravikHeartbeatTask extends app.braravik.task2.HeartbeatTask {
    public BraravikHeartbeatTask(Account2 context) {
        super(context);
    }
}
