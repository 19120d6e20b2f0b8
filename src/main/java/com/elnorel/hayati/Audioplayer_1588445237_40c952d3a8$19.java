/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class Audioplayer_1588445237_40c952d3a8$19 implements java.lang.Runnable{
    Audioplayer_1588445237_40c952d3a8$19(Audioplayer_1588447289_554db2c1ae outer)
	  {
		super();
		this.owner=(outer);
	  }

	private final Audioplayer_1588447289_554db2c1ae owner;
	
  	@Override
    public void run() 
    {
  		owner.removeDialog(3);
  		// The owner serves as the Context for the toast.
  		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
  		toast.show();						
    }		

}
