/*
 * Immutable holder filled once from a MediaMetadataRetriever; it keeps no reference to the
 * retriever, so the caller may release it right after construction.
 */
package com.galrino.acc;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
