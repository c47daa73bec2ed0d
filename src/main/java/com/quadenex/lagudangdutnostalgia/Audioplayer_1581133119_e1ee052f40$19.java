/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

final class Audioplayer_1581133119_e1ee052f40$19 implements Runnable {

	final Audioplayer_1581133119_e1ee052f40 outer;
	
	Audioplayer_1581133119_e1ee052f40$19(
			Audioplayer_1581133119_e1ee052f40 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
