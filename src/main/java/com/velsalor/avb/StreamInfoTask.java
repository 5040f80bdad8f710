/*
 * doInBackground hands its URL to read, which StreamMetadataFetcher also calls directly on its own
 * background thread. read fetches the page, read(InputStream) turns the body into UTF-8 text, and
 * parse makes it a StreamMetadata. Every network, HTTP or format failure ends in
 * StreamMetadata.none() rather than an exception.
 */
package com.velsalor.avb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, the 7.html on the stream's server: for the stream
 * http://host:8000/live that is http://host:8000/7.html. Its body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        return read(streamUrls);
    }

    static StreamMetadata read(String... streamUrls) {
        try {
            // The absolute path "/7.html" keeps the stream URL's scheme, host and port but drops
            // its path; a malformed stream URL is a MalformedURLException, an IOException, and so
            // gives none().
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // SHOUTcast servers answer other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Android waits forever by default, and every AsyncTask of the app waits behind this.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // getInputStream throws for an error status such as 404, which the outer catch
                // turns into none(); disconnect runs either way.
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.none();
        }
    }

    /**
     * The page's text without its tags; the song title may hold commas. A page without the six
     * numbers and the title gives none().
     */
    static StreamMetadata parse(String page) {
        // Tags are removed first, then at most seven fields are split off, so commas stay in the
        // title: "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>" gives 12, 1, 30,
        // 100, 9, 128 and "Band, The - Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.none();
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // Spaces around a number are allowed; anything else that is not an int among the
                // first six fields gives none().
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.none();
        }
    }

    /**
     * The whole body is collected before decoding, so a multi-byte UTF-8 character split across
     * two reads stays whole; the stream is closed in every case.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
