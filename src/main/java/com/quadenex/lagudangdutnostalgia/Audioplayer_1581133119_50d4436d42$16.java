package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_50d4436d42$16 implements TrackLoader.Callback {

	final Audioplayer_1581133119_50d4436d42 player;
	final AudioItem item;

	Audioplayer_1581133119_50d4436d42$16(
			Audioplayer_1581133119_50d4436d42 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult r) {
		player.onTrackLoaded(item, r);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message on the player; any other code is dropped without
		// effect.
		if (errorCode == TrackLoader.ERROR_NO_ENTRY || errorCode == TrackLoader.ERROR_UNREADABLE) {
			player.trackErrorMessage = message;
		}
	}

}
