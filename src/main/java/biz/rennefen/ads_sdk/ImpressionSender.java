/*
 * Fires an impression URL with one GET from a ResultTask built with null arguments, and call
 * delegates to sendImpression. A null or empty URL is skipped and yields null. Any status other
 * than 200 raises an AdsException carrying the status and the URL.
 */
package biz.rennefen.ads_sdk;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class ImpressionSender extends ResultTask<Void> {
    private final String url;

    public ImpressionSender(String url) {
        super(null, null);
        this.url = url;
    }

    @Override
    public Void call() throws IOException {
        return sendImpression();
    }

    public Void sendImpression() throws IOException {
        if (!TextUtils.isEmpty(url)) {
            final URL impressionUrl = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) impressionUrl.openConnection();
            connection.setRequestMethod("GET");
            try {
                connection.connect();
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new AdsException("Not ok response on impression sending-" + responseCode + " Impression-" + url, null, 16);
                }
            } finally {
                // Runs even when the status check throws, so the connection is released in every
                // outcome.
                connection.disconnect();
            }
        }
        return null;
    }
}
