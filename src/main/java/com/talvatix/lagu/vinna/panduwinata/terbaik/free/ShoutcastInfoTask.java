/*
 * Fetches a SHOUTcast stream's status page and turns it into StreamMetadata. load builds the page
 * URL from the stream's scheme, host and port. read downloads the body with fixed timeouts and a
 * browser user agent. load then strips tags, splits the seven comma-separated fields and parses
 * the six numbers, so a malformed page ends in an exception thrown out of load.
 */
package com.talvatix.lagu.vinna.panduwinata.terbaik.free;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page 7.html, found next to the stream uri
 * (scheme://host:port/7.html). Its body is "current listeners,stream status,peak listeners,
 * max listeners,unique listeners,bitrate,song title"; the song title may hold commas and becomes
 * the station name.
 */
public class ShoutcastInfoTask extends InfoLoader<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public ShoutcastInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata load(String streamUri) throws Exception {
        URL stream = new URL(streamUri);
        // getPort() is -1 when the uri names no port, and the URL constructor then uses the
        // scheme's default port; the stream's own path is dropped.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        // The split limit of 7 keeps commas in the title: "3,1,10,100,2,128,Artist, Song" gives
        // fields[6] = "Artist, Song".
        String[] fields = read(statusPage).replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Unexpected status page: " + statusPage);
        }
        StreamMetadata metadata = new StreamMetadata(fields[6].trim());
        // A non-numeric figure throws NumberFormatException out of load.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer other user agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on every exception thrown above.
            connection.disconnect();
        }
    }
}
