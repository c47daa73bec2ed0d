package com.quadenex.lagudangdutnostalgia;

/**
* Receives the loaded details of a track for an item.
*/
final class Audioplayer_1581133119_e3cb93355e$16 implements TrackLoader.Callback {
	final @Override
	public void onResult(LoadResult result) {
		this.outer.onTrackLoaded(this.item, result);
	}

	final @Override
	public void onError(String message, int code) {
		// Only these two codes record the message. Any other error is ignored, and
		// trackErrorMessage keeps its earlier value.
		if (code==TrackLoader.ERROR_NO_ENTRY || code==TrackLoader.ERROR_UNREADABLE) {
			outer.trackErrorMessage = message;
		}
	}

	Audioplayer_1581133119_e3cb93355e$16(final Audioplayer_1581133119_e3cb93355e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
	final AudioItem item;
}
