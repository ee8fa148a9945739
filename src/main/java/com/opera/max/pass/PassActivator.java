/*
 * Runs one activation request on a worker thread and turns its outcome into an ActivationResult.
 * doInBackground posts the pass id, recording the last step reached and the elapsed time.
 * onPostExecute then runs on the main thread: it reports the result to analytics, asks the
 * PassManager to fetch the passes again on success, and finally calls the listener if one was
 * given. Like any AsyncTask, an instance can be started only once.
 */
package com.opera.max.pass;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.opera.max.util.ApiClient;
import com.opera.max.util.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Activates one pass on the Max server (POST /pass/activate with the pass id). The outcome is
 * reported to analytics and to the listener; on success the pass manager fetches the passes
 * again, which now carry the activation.
 */
public class PassActivator extends AsyncTask<Void, Void, PassActivator.ActivationResult> {

    public interface ActivationListener {
        /**
         * Called on the main thread from onPostExecute, after analytics and the refresh request.
         */
        void onActivationResult(Pass pass, ActivationResult result);
    }

    /** How far the activation got before it ended. */
    public enum ActivationProgress {
        CONNECTING,
        REQUEST_SENT,
        RESPONSE_RECEIVED
    }

    public enum Status {
        SUCCESS,
        TIMEOUT,
        SERVER_ERROR,
        NETWORK_ERROR;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    public static class ActivationResult {
        private final Status status;
        private final ActivationProgress progress;
        /**
         * Null on success; otherwise the exception's text, or only its message for a server error.
         */
        private final String errorMessage;
        /**
         * Difference of two SystemClock.elapsedRealtime readings, so changes to the wall clock do
         * not skew it.
         */
        private final long timeDiff;

        ActivationResult(Status status, ActivationProgress progress, String errorMessage, long timeDiff) {
            this.status = status;
            this.progress = progress;
            this.errorMessage = errorMessage;
            this.timeDiff = timeDiff;
        }

        public Status getStatus() {
            return status;
        }

        public ActivationProgress getProgress() {
            return progress;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /** How long the activation took, in milliseconds. */
        public long getTimeDiff() {
            return timeDiff;
        }
    }

    private final Context context;
    private final Pass pass;
    private final ActivationListener listener;

    public PassActivator(Context context, Pass pass, ActivationListener listener) {
        // The task may outlive the caller's screen, so only the application context is held.
        this.context = context.getApplicationContext();
        this.pass = pass;
        this.listener = listener;
    }

    public void start() {
        // The thread pool lets several activations run at once instead of queueing on the serial
        // default executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected ActivationResult doInBackground(Void... params) {
        long started = SystemClock.elapsedRealtime();
        // Advanced after each step, so a failure reports how far it got: a timeout while waiting
        // for the reply gives TIMEOUT with REQUEST_SENT.
        ActivationProgress progress = ActivationProgress.CONNECTING;
        try {
            ApiClient.HttpRequest request = ApiClient.createRequest("/pass/activate");
            request.setHeader("Content-Type", "application/json");
            OutputStream out = request.openOutputStream(ApiClient.HttpMethod.POST);
            // Sends the body {"pass_id": id} encoded as UTF-8.
            out.write(new JSONObject().put("pass_id", pass.id).toString().getBytes("UTF-8"));
            IoUtils.closeQuietly(out);
            progress = ActivationProgress.REQUEST_SENT;
            ApiClient.ServerResponse response = request.getResponse();
            progress = ActivationProgress.RESPONSE_RECEIVED;
            response.ensureSuccess();
            return new ActivationResult(Status.SUCCESS, progress, null, SystemClock.elapsedRealtime() - started);
        } catch (SocketTimeoutException e) {
            return new ActivationResult(Status.TIMEOUT, progress, e.toString(), SystemClock.elapsedRealtime() - started);
        } catch (ApiClient.ApiException e) {
            return new ActivationResult(Status.SERVER_ERROR, progress, e.getMessage(), SystemClock.elapsedRealtime() - started);
        } catch (IOException | JSONException e) {
            return new ActivationResult(Status.NETWORK_ERROR, progress, e.toString(), SystemClock.elapsedRealtime() - started);
        }
    }

    @Override
    protected void onPostExecute(ActivationResult result) {
        // Runs for every result, before the refresh and the listener.
        PassMapUtils.trackActivationResult(context, result, PassMapUtils.toMap(pass));
        if (result.getStatus().isSuccess()) {
            PassManager.getInstance(context).onActivated();
        }
        if (listener != null) {
            listener.onActivationResult(pass, result);
        }
    }
}
