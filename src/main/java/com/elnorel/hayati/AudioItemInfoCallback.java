package com.elnorel.hayati;

final class AudioItemInfoCallback implements InfoCallback
{
	final Audioplayer_1588447289_554db2c1ae player;
	final AudioItem item;
	
	AudioItemInfoCallback(final Audioplayer_1588447289_554db2c1ae player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	/**
	 * With null info, artist, album and year become empty strings. The title and description
	 * always come from the item, and dialog 3 closes before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(player);
		player.infoTitle = item.title;
		if (info != null)
		{
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoYear = info.year;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(player);
		player.trackInfoReady = true;
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(player);
		player.showDialog(2);
	}
}
