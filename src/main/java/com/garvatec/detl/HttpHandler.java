/*
 * Fetches a URL with a single GET and returns the whole body decoded as UTF-8 text; any exception
 * on the way is logged and turned into null.
 */
package com.garvatec.detl;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes plain GET requests.
 */
public class HttpHandler {

    /**
     * Returns the response body, or null when the request fails or the server answers an error.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // For status codes of 400 and above, getInputStream throws, so an error answer lands
            // in the catch and yields null rather than the error page's body.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until read returns -1. Decoding waits until every byte
                // has arrived, so a multi-byte character split across two chunks still decodes
                // intact.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e("HttpHandler", "Request failed: " + e.getMessage());
            return null;
        }
    }
}
