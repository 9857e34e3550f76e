/*
 * Lets a thread block until a task reports a finished result. The waiter sets itself as the task's
 * listener and records each reported state and finish flag under its own monitor, and notifyAll
 * wakes any thread in await. await starts the task if it has not run yet, then waits until a reply
 * says finished or stop() is called. A second listener set here is called after each result,
 * outside the lock.
 */
package app.braravik.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for BraravikTask that blocks until the task has finished.
 */
public class TaskWaiter implements BraravikTask.TaskListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Braravik");

    private enum TaskState {
        NONE,
        STARTED,
        STOPPED,
    }

    private final BraravikTask task;
    private int resultCode;
    /**
     * Holds the isFinish flag from the latest accepted result, not an accumulated value.
     */
    private boolean finished = false;
    private TaskState state = TaskState.NONE;
    private BraravikTask.TaskListener listener = null;

    public TaskWaiter(BraravikTask task) {
        this.task = task;
        // This replaces any listener already set on the task; use setListener here to get results
        // forwarded.
        task.setListener(this);
    }

    private boolean isFinished() {
        // STOPPED counts as finished, so await returns at once after stop().
        return this.finished || TaskState.STOPPED==this.state;
    }

    private synchronized final void setResult(int resultCode, boolean isFinished) {
        this.resultCode = resultCode;
        this.finished = isFinished;
        notifyAll();
    }

    private void setState(TaskState state) {
        if (this.state != state) {
            this.state = state;
        }
    }

    /**
     * blocking current thread until the task has finished.
     * @return result code
     */
    public synchronized int await() throws InterruptedException {
        switch (this.state) {
            case NONE:
                start();
                break;
            case STARTED:
                logger.info("Braravik sync task already started, waiting result");
                break;
            case STOPPED:
                logger.info("Braravik sync task already stopped, skip waiting");
                break;
            default:
                logger.info("Braravik sync task unknown state: {}, skip waiting", this.state);
                break;
        }
        while (!isFinished()) {
            if(Thread.currentThread().isInterrupted()) {
                break;
            }
            wait();
        }
        return resultCode;
    }

    /**
     * Set-up the result
     * @param task the task checked
     * @param taskState the task't state
     * @param isFinish is the task finished
     */
    @Override
    public void onResult(BraravikTask task, int taskState, boolean isFinish) {
        // After stop, later results are logged and dropped so the cancel result stays. They are
        // still forwarded to the chained listener below.
        synchronized (this) {
            if (this.state == TaskState.STOPPED) {
                if (taskState != BraravikTask.STATE_CANCEL) {
                    this.logger.warn("Illegal resultCode:{}", taskState);
                }
                this.logger.warn("ignore the resultCode:{}, due to task had already ", taskState);
            } else {
                setResult(taskState, isFinish);
            }
        }

        // Read into a local so the forward uses one listener even if setListener runs meanwhile.
        BraravikTask.TaskListener listener = this.listener;
        if (listener != null) {
            listener.onResult(this.task, taskState, isFinish);
        }
    }

    public BraravikTask getTask() {
        return task;
    }

    public void setListener(BraravikTask.TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Starting from NONE or STOPPED resets the result and restarts the task. A second call while
     * STARTED does nothing.
     */
    public synchronized void start() {
        if (this.state == TaskState.STARTED) {
            logger.info("Braravik sync task already started");
            return;
        }
        this.resultCode = BraravikTask.RESULT_UNKNOWN;
        this.finished = false;
        this.task.start();
        setState(TaskState.STARTED);
    }

    public synchronized void stop() {
        // task.cancel() calls onResult on this thread with 1 and finished while the state is still
        // STARTED, so the result becomes 1 before the state moves to STOPPED.
        task.cancel();
        setState(TaskState.STOPPED);
        notifyAll();
    }
}
