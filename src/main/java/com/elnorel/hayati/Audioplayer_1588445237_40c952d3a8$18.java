/*
 * Shows dialog 2 for the captured item with only its title and description, without track info. It
 * removes dialog 3, cancels retrieval and prepares the dialog first.
 */
package com.elnorel.hayati;

final class Audioplayer_1588445237_40c952d3a8$18 implements java.lang.Runnable{
    Audioplayer_1588445237_40c952d3a8$18(Audioplayer_1588447289_554db2c1ae outer, AudioItem item)
	  {
		super();
		this.owner=(outer);
		this.item=(item);
	  }

	private final Audioplayer_1588447289_554db2c1ae owner;
	private final AudioItem item;
	
  	@Override
    public void run() 
    {
  		owner.removeDialog(3);
		
  		Audioplayer_1588447289_554db2c1ae.cancelRetrieveInfo(owner);			
		Audioplayer_1588447289_554db2c1ae.prepareTrackInfoDialog(owner);
		
		owner.infoTitle = item.title;
		// Artist, album, year and comment are blanked because this path has no track info.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1588447289_554db2c1ae.updateTrackInfo(owner);
		
		owner.trackInfoReady=true;
		
		owner.showDialog(2);
    }		

}
