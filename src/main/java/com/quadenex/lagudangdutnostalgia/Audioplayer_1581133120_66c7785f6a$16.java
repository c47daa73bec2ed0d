package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133120_66c7785f6a$16 implements TrackLoader.Callback {
	final Audioplayer_1581133120_66c7785f6a this$0;
	final AudioItem val$item;
	
	Audioplayer_1581133120_66c7785f6a$16(Audioplayer_1581133120_66c7785f6a paramAudioPlayer, AudioItem paramAudioListItem)
	{
		this$0 = paramAudioPlayer;
		val$item = paramAudioListItem;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message as trackErrorMessage. Other codes are dropped.
		if ((code == -3) || (code == -1)) {
			this$0.trackErrorMessage = message;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		this$0.onTrackLoaded(val$item, result);
	}
}
