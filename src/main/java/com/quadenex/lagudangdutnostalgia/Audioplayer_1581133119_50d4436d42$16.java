package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_50d4436d42$16 implements TrackLoader.Callback {

	final Audioplayer_1581133119_50d4436d42 s;
	final AudioItem val$item;

	Audioplayer_1581133119_50d4436d42$16(
			Audioplayer_1581133119_50d4436d42 s,
			AudioItem val$item) {
		this.s = s;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(LoadResult r) {
		s.onTrackLoaded(val$item, r);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message on s; any other code is dropped without
		// effect.
		if (errorCode == -3 || errorCode == -1) {
			s.trackErrorMessage = message;
		}
	}

}
