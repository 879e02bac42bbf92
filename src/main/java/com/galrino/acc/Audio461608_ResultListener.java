/*
 * Holds one outer activity and one item from construction. Each result is shown for that item, and
 * some errors are noted on the activity.
 */
package com.galrino.acc;

/**
 * Passes a metadata result for one audio item to the outer activity.
 */
final class Audio461608_ResultListener
	implements MetadataLoader.ResultListener
{
	Audio461608_ResultListener(final Audio461608 aAudio461608,
				   final AudioItem aAudioItem) {
		outer = aAudio461608;
		audioItem = aAudioItem;
	}

	@Override
	public final void onResult(final LoadResult aLoadResult)
	{
		// The item comes from construction, so one listener instance serves exactly one item.
		outer.showTrackInfoDialog(audioItem, aLoadResult);
	}

	@Override
	public final void onError(final String aStreamUrl, final int aStatus)
	{
		switch (aStatus)
		{
			// Only ERROR_PARSE and ERROR_IO keep the stream URL. All others are ignored.
			case MetadataLoader.ERROR_PARSE:
			case MetadataLoader.ERROR_IO:
				// Overwrites any previous value, so only the latest parse or I/O failure's URL is
				// kept.
				outer.lastBadHtml = aStreamUrl;
				break;
			default:
				break;
		}
	}

	final Audio461608 outer;
	final AudioItem audioItem;
}
