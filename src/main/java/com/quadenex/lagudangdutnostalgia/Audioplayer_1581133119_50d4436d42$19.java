/*
 * Closes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

final class Audioplayer_1581133119_50d4436d42$19 implements Runnable {

	final Audioplayer_1581133119_50d4436d42 player;

	Audioplayer_1581133119_50d4436d42$19(Audioplayer_1581133119_50d4436d42 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
