/*
 * Reports one ad request to the SDK log endpoint. call formats the request and response times with
 * the shared date format and adds them, with the URL and the outcome, as query parameters to the
 * log URI. It then sends a single GET whose response body is never read. It returns null, and any
 * I/O failure propagates to the caller.
 */
package biz.rennefen.ads_sdk;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;

final class ImpressionRequestTask implements Callable<Void> {

    private final String url;
    /**
     * Epoch milliseconds, as they are passed to new Date.
     */
    private final long requestDate;
    private final long responseDate;
    private final boolean success;

    public ImpressionRequestTask(String url, long requestDate, long responseDate, boolean success) {
        this.url = url;
        this.requestDate = requestDate;
        this.responseDate = responseDate;
        this.success = success;
    }

    @Override
    public Void call() throws IOException {
        final String date = AdsConstants.dateFormat.format(new Date(requestDate));
        final String responseDateString = AdsConstants.dateFormat.format(new Date(responseDate));
        // appendQueryParameter encodes each value, so the logged URL may contain reserved
        // characters.
        final Uri uri = AdsConstants.sdkLogUri.buildUpon()
                .appendQueryParameter("request_url", url)
                .appendQueryParameter("request_date", date)
                .appendQueryParameter("response_date", responseDateString)
                .appendQueryParameter("response", success ? "success" : "fail")
                .appendQueryParameter("ip", "no ip")
                .build();
        final URL requestUrl = new URL(uri.toString());
        final HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        try {
            connection.connect();
            connection.getResponseCode(); // sends the request where connect() alone does not
        } finally {
            // Disconnect runs even when connect or getResponseCode throws.
            connection.disconnect();
        }
        return null;
    }
}
