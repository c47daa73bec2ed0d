package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

final class Audioplayer_1581133120_66c7785f6a$19
	implements Runnable
{
	Audioplayer_1581133120_66c7785f6a$19(Audioplayer_1581133120_66c7785f6a paramAudioPlayer)
	{
		this$0 = paramAudioPlayer;
	}

	final Audioplayer_1581133120_66c7785f6a this$0;
	@Override
	public final void run() {
	this$0.removeDialog(3);
	// Dialog 3 is closed first. A duration of 1 equals Toast.LENGTH_LONG.
	Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
