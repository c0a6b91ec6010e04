package biz.rennefen.ads_sdk;

/**
 * A Runnable that passes a stored error code and message to an ErrorCallback when run, so the
 * report can be queued, for example on a Handler.
 */
final class Notification implements Runnable {
    private final ErrorCallback callback;
    private final int code;
    private final String message;

    public Notification(ErrorCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        callback.onError(code, message);
    }
}
