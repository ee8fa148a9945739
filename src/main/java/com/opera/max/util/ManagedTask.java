package com.opera.max.util;

/**
 * A background job that runs on request, one run at a time, on the main thread's terms: update()
 * starts a run unless one is going, the subclass calls finish() with the run's outcome. A reset()
 * from any thread drops the outcome of the run in progress and runs it again.
 */
public abstract class ManagedTask {
    private final String title;
    private boolean running;
    private volatile boolean resetRequested;

    protected ManagedTask(String title) {
        this.title = title;
    }

    protected abstract void start();

    protected abstract void stop();

    public void update() {
        if (!running) {
            running = true;
            resetRequested = false;
            start();
        }
    }

    public void cancel() {
        if (running) {
            running = false;
            stop();
        }
    }

    public boolean isRunning() {
        return running;
    }

    protected void reset() {
        resetRequested = true;
    }

    /**
     * Ends the run. Returns whether its result counts: false when no run was going or the run was
     * reset, in which case a new run starts.
     */
    protected boolean finish(Exception error) {
        if (!running) {
            return false;
        }
        if (resetRequested) {
            resetRequested = false;
            stop();
            start();
            return false;
        }
        running = false;
        if (error != null) {
            Logger.error(title, "Task failed: ", error.toString());
        }
        return true;
    }
}
