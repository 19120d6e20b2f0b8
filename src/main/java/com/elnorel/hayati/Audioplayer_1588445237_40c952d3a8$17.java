/*
 * Fills the owner's info fields when track info arrives, then shows dialog 2 after removing dialog
 * 3 and cancelling the retrieval. Title and description always come from the captured item;
 * artist, album and year come from info.
 */
package com.elnorel.hayati;

final class Audioplayer_1588445237_40c952d3a8$17 implements com.elnorel.hayati.InfoCallback{
    Audioplayer_1588445237_40c952d3a8$17(Audioplayer_1588447289_554db2c1ae outer, AudioItem item)
	  {
		super();
		this.owner=(outer);
		this.item=(item);
	  }

	private final Audioplayer_1588447289_554db2c1ae owner;
	private final AudioItem item;
	
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		
		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);
		
		owner.infoTitle = item.title;
		// A null info blanks artist, album and year, so the dialog still shows with the item's
		// title and description.
		if (info!=null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
		// Marked ready only after updateTrackInfo has applied every field.
		owner.trackInfoReady=true;
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);			
		owner.showDialog(2);
	}

}
