package app.braravik.v2.api.request;

import app.braravik.request2.ApiTask;

/**
 * Runs an ApiTask and lets a thread wait for it, as TaskWaiter does for the v3 tasks. The
 * waiter takes the task's listener slot and hands each result on to its own listener.
 */
public class SyncLoginTask implements ApiTask.TaskListener {
    private final ApiTask task;
    private ApiTask.TaskListener listener;
    private boolean started;
    private boolean finished;
    private int resultCode = ApiTask.CODE_UNKNOWN;

    public SyncLoginTask(ApiTask task) {
        this.task = task;
        task.setListener(this);
    }

    public void setListener(ApiTask.TaskListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        finished = false;
        task.start();
    }

    /**
     * Starts the task if it was not, then blocks until it finishes or is stopped. An interrupt
     * ends the wait early.
     *
     * @return the task's last result code
     */
    public synchronized int await() {
        start();
        while (!finished) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return resultCode;
    }

    public void stop() {
        task.cancel();
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    @Override
    public void onTaskFinished(ApiTask finishedTask, int code, boolean supposeFinished) {
        synchronized (this) {
            if (!finished) {
                resultCode = code;
                finished = supposeFinished;
                notifyAll();
            }
        }
        ApiTask.TaskListener listener = this.listener;
        if (listener != null) {
            listener.onTaskFinished(finishedTask, code, supposeFinished);
        }
    }
}
