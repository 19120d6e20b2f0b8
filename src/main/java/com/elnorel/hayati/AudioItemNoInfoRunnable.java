package com.elnorel.hayati;

/**
 * Same outcome as the info callback with null info: the item's title and description, and empty
 * artist, album, genre and comment.
 */
final class AudioItemNoInfoRunnable implements Runnable
{
	final Audioplayer_1588445380_9f4019a76d player;
	final AudioItem item;
	
	AudioItemNoInfoRunnable(final Audioplayer_1588445380_9f4019a76d player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1588445380_9f4019a76d.resetTrackInfo(player);
		Audioplayer_1588445380_9f4019a76d.clearTrackFields(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1588445380_9f4019a76d.refreshTrackView(player);
		player.infoReady = true;
		player.showDialog(2);
	}
}
