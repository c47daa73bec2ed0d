/*
 * Passes a track load result to the activity's onTrackLoaded, together with the item it was
 * created for; on error it only records the message, and nothing is reported back otherwise.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_e1ee052f40$16 implements TrackLoader.Callback {

	final Audioplayer_1581133119_e1ee052f40 outer;
	final AudioItem item;

	Audioplayer_1581133119_e1ee052f40$16(
			Audioplayer_1581133119_e1ee052f40 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.onTrackLoaded(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message
		if (code == TrackLoader.ERROR_NO_ENTRY || code == TrackLoader.ERROR_UNREADABLE)
			outer.trackErrorMessage = message;
	}
}
