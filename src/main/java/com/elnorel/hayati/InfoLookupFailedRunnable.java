/*
 * Closes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast over
 * the player.
 */
package com.elnorel.hayati;

import android.widget.Toast;

final class InfoLookupFailedRunnable implements Runnable
{
	final Audioplayer_1588447289_554db2c1ae player;
	
	InfoLookupFailedRunnable(final Audioplayer_1588447289_554db2c1ae player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
