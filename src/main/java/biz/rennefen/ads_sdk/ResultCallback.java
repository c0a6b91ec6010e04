/*
 * Extends the error callback with onResult, which receives a successful value.
 */
package biz.rennefen.ads_sdk;

interface ResultCallback<T> extends ErrorCallback {
    void onResult(T data);
}
