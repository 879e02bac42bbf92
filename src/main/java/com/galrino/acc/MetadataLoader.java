/*
 * Runs one status lookup per execution. doInBackground, on AsyncTask's worker thread, turns the
 * stream URL into a status-page request, reads the body and parses it; onPostExecute then forwards
 * the result to the listener on the main thread. Failures are not thrown out of the task; they
 * become an onError call plus the shared empty result.
 */
package com.galrino.acc;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the SHOUTcast status page of a live stream, "/7.html" on the stream's host and port,
 * and parses its seven comma-separated values into a LoadResult. The page looks like
 * {@code <html><body>12,1,40,100,25,128,Artist - Song</body></html>}.
 *
 * The listener's onResult gets the result on the main thread. When the lookup fails, onError
 * first gets the stream URL and an error code (called on the loader's background thread), then
 * onResult gets LoadResult.empty(). Error codes:
 * <ul>
 * <li>{@link #ERROR_IO} (-1): the page could not be fetched (malformed or non-HTTP URL, refused
 * connection, read failure, or an HTTP status other than 200);</li>
 * <li>{@link #ERROR_PARSE} (-3): a page was fetched but does not hold the seven values.</li>
 * </ul>
 * The screens record the stream URL for both codes and do not fetch it again. A cancelled loader
 * reports nothing.
 */
final class MetadataLoader extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask {
    static final int ERROR_IO = -1;
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    interface ResultListener {
        void onResult(LoadResult result);

        void onError(String url, int code);
    }

    private final ResultListener listener;

    MetadataLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        // Only the first URL passed to execute is looked up.
        String streamUrl = urls[0];
        String page;
        try {
            page = fetchStatusPage(streamUrl);
        } catch (IOException e) {
            // onError runs here on the worker thread, so this check is what keeps a cancelled
            // loader silent; AsyncTask already skips onPostExecute after cancel.
            if (!isCancelled()) {
                listener.onError(streamUrl, ERROR_IO);
            }
            return LoadResult.empty();
        }
        LoadResult result = parse(page);
        if (result == null && !isCancelled()) {
            listener.onError(streamUrl, ERROR_PARSE);
        }
        return result != null ? result : LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onResult(result);
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                .openConnection();
        // A file: or jar: URL opens a non-HTTP connection and so fails as ERROR_IO.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP stream: " + streamUrl);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer other clients than browsers with the stream itself.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so the timeouts and the User-Agent header must be
            // set before this line.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode() + " for " + http.getURL());
            }
            InputStream in = http.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
                // The body is buffered whole and decoded as UTF-8, whatever charset the server
                // declares.
                return page.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * The page's text without tags and with entities decoded, split into the seven values; the
     * song title is the rest of the text and may hold commas. Null when the page does not hold
     * six numbers and a title.
     */
    private static LoadResult parse(String page) {
        // The limit of 7 makes split stop after six commas, so in 12,1,40,100,25,128,A, B the
        // seventh value is "A, B". A positive limit keeps trailing empty strings, so a page ending
        // in a comma still yields seven values with an empty title.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed first because the text from fromHtml may keep spaces or line
            // breaks around values. A non-numeric or out-of-int-range value throws and yields
            // null.
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
