package com.galrino.acc;

/**
 * A running track info lookup (MetadataLoader, AssetInfoLoader or RemoteInfoLoader), kept by the
 * screens so that cancelling dialog 3 or leaving the screen stops it. The AsyncTask of each
 * loader supplies cancel; a cancelled lookup reports nothing to its listener.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
