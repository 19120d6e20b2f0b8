/*
 * Receives TrackLookup results for one captured AudioItem, keeping selected error messages on the
 * owner and forwarding loaded results to the owner's static handler.
 */
package com.elnorel.hayati;

final class Audioplayer_1588445237_40c952d3a8$16 implements com.elnorel.hayati.TrackLookup.LoadCallback { 
	 private final AudioItem item ;
	  
	 Audioplayer_1588445237_40c952d3a8$16(Audioplayer_1588447289_554db2c1ae outer, AudioItem item)
	 {
		super();
		this.owner=(outer);
		this.item=(item);
	 }

	private final Audioplayer_1588447289_554db2c1ae owner;
	
	@Override
	public void onError(String message, int code)
	{
		// Only codes -3 and -1 update loadErrorMessage; all other codes are dropped.
		if ((code==-3) || (code==-1))
		{
			this.owner.loadErrorMessage=message;
		}
	}
	
	@Override
	public void onLoaded(LoadResult result)
	{
		// Passes the item captured at construction, so each callback reports results for its own
		// item.
		Audioplayer_1588447289_554db2c1ae.onTrackLookupLoaded(this.owner, this.item, result);
	}
	
}
