/*
 * Passes a track lookup result for one item to the player's onTrackLookupLoaded; on error it keeps
 * the message in loadErrorMessage only for codes -3 and -1, and ignores other codes.
 */
package com.elnorel.hayati;

final class AudioItemLoadCallback implements TrackLookup.LoadCallback
{
	final Audioplayer_1588447289_554db2c1ae player;
	final AudioItem item;
	
	AudioItemLoadCallback(final Audioplayer_1588447289_554db2c1ae player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

    	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(player, item, loadResult);
	}

    	@Override
	public final void onError(String error, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
			player.loadErrorMessage = error;
	}
}
