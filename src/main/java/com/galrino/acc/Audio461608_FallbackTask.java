/*
 * Runnable that shows dialog 2 for an item with no lookup result, taking the title and description
 * from the item and blanking the other fields.
 */
package com.galrino.acc;

final class Audio461608_FallbackTask
	implements Runnable
{
	Audio461608_FallbackTask(final Audio461608 aAudio461608,
				   final AudioItem aAudioItem) {
		outer = aAudio461608;
		audioItem = aAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled. Only the title and
		// description come from the item.
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		// The scroll offset resets to 0, so the new content starts at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio461608 outer;
	final AudioItem audioItem;
}
