/*
 * Holds one parsed status reading in final fields: the parser fills them through the constructor,
 * and the screens read them directly. A single shared empty instance stands for "no status".
 */
package com.galrino.acc;

/**
 * The seven values of a SHOUTcast status page ("/7.html"), in the page's order: current
 * listeners, stream status (0 when the stream has no source, i.e. offline), peak listeners,
 * max listeners, unique listeners, bitrate (kbit/s) and song title.
 */
final class LoadResult {
    /**
     * All zeros and an empty title. Because it is one shared instance, callers can test for it
     * with ==, which a fresh all-zero result would fail.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes the empty string, which is what keeps getSongTitle non-null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "no status" result: screens compare with it by identity and then show only the
     * item's own title and description.
     */
    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the station sends no title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
