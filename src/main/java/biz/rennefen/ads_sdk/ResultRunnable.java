/*
 * Carries a callback and one result so that a Handler can deliver onResult(result) on its own
 * thread when run.
 */
package biz.rennefen.ads_sdk;

final class ResultRunnable<T> implements Runnable {
    private final T result;
    private final ResultCallback<T> callback;

    public ResultRunnable(ResultCallback<T> callback, T result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.onResult(result);
    }
}
