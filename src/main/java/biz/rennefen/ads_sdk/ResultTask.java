/*
 * Base for background Callables whose outcome is posted to a ResultCallback through a Handler.
 * Outside callers invoke the deliver and handle methods with a result, a cancellation, an
 * interruption or an ExecutionException. Results go out as a ResultRunnable; failures are
 * unwrapped, mapped to an error code and posted as a Notification. release() clears the callback,
 * after which nothing is posted.
 */
package biz.rennefen.ads_sdk;

import android.os.Handler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

abstract class ResultTask<T> implements Callable<T> {
    private static String logTag = ResultTask.class.getSimpleName();
    protected final Handler handler;
    protected ResultCallback<T> callback;

    public ResultTask(ResultCallback<T> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    protected void onCancelled() {}

    protected void onResult(T result) {
        // With no callback or no handler, the result is dropped silently.
        if (callback != null && handler != null) {
            handler.post(new ResultRunnable<>(callback, result));
        }
    }

    protected void onInterrupted(InterruptedException e) {}

    protected void handleError(Throwable e) {
        int errorCode = 3;

        if (e instanceof AdsException) {
            errorCode = ((AdsException) e).getErrorCode();
        } else if (e instanceof JSONException) {
            errorCode = 10;
        } else if (e instanceof MalformedURLException) {
            errorCode = 11;
        } else if (e instanceof IOException) {
            errorCode = 0;
        }

        Logger.logException(logTag, "", e);

        if (callback != null && handler != null) {
            handler.post(new Notification(callback,
                    AdsSdk.normalizeCode(errorCode), AdsSdk.errorMessage(errorCode)));
        }
    }

    final void deliverCancelled() {
        onCancelled();
    }

    final void deliverResult(T result) {
        onResult(result);
    }

    final void deliverInterrupted(InterruptedException e) {
        onInterrupted(e);
    }

    final void handleExecutionError(ExecutionException e) {
        handleError(e.getCause());
    }

    protected void clearCallback() {
        callback = null;
    }

    final void release() {
        clearCallback();
    }
}
