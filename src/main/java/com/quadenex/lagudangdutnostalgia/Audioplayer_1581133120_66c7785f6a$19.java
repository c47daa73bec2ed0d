/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

final class Audioplayer_1581133120_66c7785f6a$19
	implements Runnable
{
	Audioplayer_1581133120_66c7785f6a$19(Audioplayer_1581133120_66c7785f6a player)
	{
		this.player = player;
	}

	final Audioplayer_1581133120_66c7785f6a player;
	@Override
	public final void run() {
	player.removeDialog(3);
	// Dialog 3 is closed first.
	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
