/*
 * A one-constant enum, so STREAM is the only value a stored name can resolve to.
 */
package com.galrino.acc;

/**
 * How the screens play podcast and audio tracks; stored by name in the default preferences.
 */
public enum PlaybackType
{
   STREAM
}
