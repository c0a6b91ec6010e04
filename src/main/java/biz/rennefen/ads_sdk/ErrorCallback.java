/*
 * Receives a failure as a numeric error code with a message.
 */
package biz.rennefen.ads_sdk;

interface ErrorCallback {
    void onError(int code, String message);
}
