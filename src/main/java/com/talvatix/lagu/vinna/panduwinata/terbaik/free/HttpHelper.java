package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class HttpHelper {
    private static final int MAX_REDIRECTS = 5;

    private HttpHelper() {
    }

    public interface ProgressListener {
        /** Bytes saved so far; returning true stops the transfer. */
        boolean reportProgress(long progressBytes);

        /** Adds to the expected total (the content length, when the server sends it). */
        void addBytes(long bytes);
    }

    /**
     * Opens and connects to url, following redirects, also between http and https (which
     * HttpURLConnection alone does not). accept and userAgent are sent when not null.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectMs, int readMs) throws IOException {
        URL current = new URL(url);
        // Counts hops followed; the response after the fifth is returned as it is, even a 3xx.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // The connection still follows same-protocol redirects itself; this loop only sees
            // those it won't follow, such as http to https.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Anything other than a 3xx with a Location header ends the loop, the connection left
            // open for the caller.
            if (code < 300 || code >= 400 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            // Resolving against the connection's own URL lets a relative Location such as "/b"
            // keep the scheme and host it came from.
            current = new URL(connection.getURL(), location);
            connection.disconnect();
        }
    }

    /** True when the response's content type, without parameters, is one of types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped: "audio/mpeg; charset=x" compares as "audio/mpeg". A missing
        // content type is never unacceptable.
        String baseType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(baseType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body to file. An HTTP error status throws an IOException. When the
     * listener asks to stop, or the transfer fails, the partial file is deleted; a stop returns
     * normally, so the caller decides what a stop means.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // Only 4xx and 5xx fail here; any lower status streams its body.
            if (code >= 400) {
                throw new IOException("HTTP error " + code + " for " + connection.getURL());
            }
            int length = connection.getContentLength();
            // The length is -1 when unknown, and the expected total is then left unchanged.
            if (length > 0 && listener != null) {
                listener.addBytes(length);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long saved = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                saved += count;
                // Counts bytes written, e.g. 24576 after three full 8192-byte reads; a true return
                // leaves complete false, so finally deletes the partial file.
                if (listener != null && listener.reportProgress(saved)) {
                    return;
                }
            }
            complete = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
                // The stream is closed before the delete; a file never opened is left alone.
                if (!complete) {
                    file.delete();
                }
            }
            // Always disconnected, even when the listener stopped partway.
            connection.disconnect();
        }
    }
}
