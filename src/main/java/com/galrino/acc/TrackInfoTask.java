/*
 * Its one method matches AsyncTask.cancel exactly, so a loader extending AsyncTask implements it
 * with no extra code, as RemoteInfoLoader does.
 */
package com.galrino.acc;

/**
 * A running track info lookup (MetadataLoader, AssetInfoLoader or RemoteInfoLoader), kept by the
 * screens so that cancelling the "Getting track info" dialog or leaving the screen stops it. The
 * AsyncTask of each loader supplies cancel; a cancelled lookup reports nothing to its listener.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
