/*
 * Copies the tag lookup for one item into Audio461608's track-info fields and opens dialog 2. The
 * item supplies the title and description, and the TrackInfo, when present, supplies artist, album
 * and year.
 */
package com.galrino.acc;

final class Audio461608_TrackInfoCallback
	implements TrackInfoCallback
{
	Audio461608_TrackInfoCallback(final Audio461608 aAudio461608,
				   final AudioItem aAudioItem) {
		outer = aAudio461608;
		audioItem = aAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo)
	{
		// The old state is cleared first, so no field from a previous item remains when dialog 2
		// opens.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = audioItem.title;
		if (aTrackInfo != null)
		{
			outer.trackInfoArtist = aTrackInfo.artist;
			outer.trackInfoAlbum = aTrackInfo.album;
			outer.trackInfoYear = aTrackInfo.year;
		} else
		{
			// With no track info, these fields become empty strings, not null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is emptied on every result, found or not.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared last, right before the dialog opens.
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}

	final Audio461608 outer;
	final AudioItem audioItem;
}
