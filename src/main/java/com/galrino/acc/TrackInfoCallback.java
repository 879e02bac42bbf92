/*
 * Single-method listener; RemoteInfoLoader calls it from onPostExecute.
 */
package com.galrino.acc;

/**
 * Receives the tags read by AssetInfoLoader or RemoteInfoLoader, on the main thread. The info is
 * null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
