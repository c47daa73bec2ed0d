package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

/**
* Closes the loading dialog and reports that the track information is unavailable.
*/
 final class Audioplayer_1581133119_e3cb93355e$19 implements Runnable {
	final @Override
	public void run() {
		// Only the dialog is removed. The info fields and trackInfoShown keep their previous
		// values.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1581133119_e3cb93355e$19(final Audioplayer_1581133119_e3cb93355e outer) {
		this.outer = outer;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
}
