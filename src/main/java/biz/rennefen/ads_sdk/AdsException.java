/*
 * An IOException that also carries an integer error code, fixed at construction and returned
 * unchanged by getErrorCode.
 */
package biz.rennefen.ads_sdk;

import java.io.IOException;

final class AdsException extends IOException {
    private final int errorCode;

    public AdsException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
