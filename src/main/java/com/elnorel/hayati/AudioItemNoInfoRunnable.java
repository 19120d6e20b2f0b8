package com.elnorel.hayati;

/**
 * Same outcome as the info callback with null info: the item's title and description, and empty
 * artist, album, year and comment.
 */
final class AudioItemNoInfoRunnable implements Runnable
{
	final Audioplayer_1588447289_554db2c1ae player;
	final AudioItem item;
	
	AudioItemNoInfoRunnable(final Audioplayer_1588447289_554db2c1ae player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(player);
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(player);
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
