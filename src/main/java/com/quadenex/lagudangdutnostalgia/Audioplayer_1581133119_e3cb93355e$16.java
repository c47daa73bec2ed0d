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
	public void onError(String fileName, int error) {
		// Only these two codes record the message. Any other error is ignored, and
		// trackErrorMessage keeps its earlier value.
		if (error==-3 || error==-1) {
			outer.trackErrorMessage = fileName;
		}
	}

	Audioplayer_1581133119_e3cb93355e$16(final Audioplayer_1581133119_e3cb93355e audioplayer_1581133119_e3cb93355e, final AudioItem item) {
		this.outer = audioplayer_1581133119_e3cb93355e;
		this.item = item;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
	final AudioItem item;
}
