/*
 * Sends a form POST or a GET through HttpURLConnection with fixed timeouts and returns the answer
 * body. readAnswer accepts only status 200 to 299; any other status becomes an IOException. Every
 * IOException, from connecting, writing or reading, is rethrown as ENetworkException with the URL
 * put in front of the message. Each connection is disconnected in finally, whether the call
 * succeeded or failed.
 */
package com.alvorio.cl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP client. A connection that fails, or an answer other than 2xx, throws
 * ENetworkException.
 */
public class JvHttpClient {
    /**
     * The connect timeout is 15 seconds and the read timeout, below, is 2 minutes. A stalled read
     * fails with an IOException and becomes ENetworkException.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 120000;

    /** POSTs the fields as a form and returns the answer body as text (UTF-8). */
    public static String post(String url, JvHttpParams fields) {
        // The body is encoded before connecting so its exact byte length is known for fixed-length
        // streaming.
        byte[] body = fields.toFormData().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // This sends a Content-Length of body.length and streams the body without buffering it
            // all first. It must be set before getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            // The output stream is closed before readAnswer, so the whole request is sent before
            // the response code is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            return new String(readAnswer(conn, url), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ENetworkException(url + ": " + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** GETs the address and returns the answer body. */
    public static byte[] get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // No method or output is set, so the connection uses GET.
            return readAnswer(conn, url);
        } catch (IOException e) {
            throw new ENetworkException(url + ": " + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static byte[] readAnswer(HttpURLConnection conn, String url) throws IOException {
        int status = conn.getResponseCode();
        // For example, a 404 answer throws "HTTP 404 Not Found", which the caller wraps as "<url>:
        // HTTP 404 Not Found".
        if (status < 200 || status >= 300)
            throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
