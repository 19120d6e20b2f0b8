package com.elnorel.hayati;

final class AudioItemInfoCallback implements InfoCallback
{
	final Audioplayer_1588445380_9f4019a76d player;
	final AudioItem item;
	
	AudioItemInfoCallback(final Audioplayer_1588445380_9f4019a76d player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}
	
	/**
	 * With null info, artist, album and genre become empty strings. The title and description
	 * always come from the item, and dialog 3 closes before dialog 2 opens.
	 */
	@Override
	public final void onInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audioplayer_1588445380_9f4019a76d.resetTrackInfo(player);
		player.infoTitle = item.title;
		if (info != null)
		{
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1588445380_9f4019a76d.refreshTrackView(player);
		player.infoReady = true;
		Audioplayer_1588445380_9f4019a76d.clearTrackFields(player);
		player.showDialog(2);
	}
}
