/*
 * Receives the load outcome for one item: results go to the player's onTrackLoaded, and an error
 * message is kept in trackErrorMessage only for the ERROR_NO_ENTRY or ERROR_UNREADABLE codes,
 * while other codes are ignored.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133120_66c7785f6a$16 implements TrackLoader.Callback {
	final Audioplayer_1581133120_66c7785f6a player;
	final AudioItem item;
	
	Audioplayer_1581133120_66c7785f6a$16(Audioplayer_1581133120_66c7785f6a player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == TrackLoader.ERROR_NO_ENTRY) || (code == TrackLoader.ERROR_UNREADABLE)) {
			player.trackErrorMessage = message;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		player.onTrackLoaded(item, result);
	}
}
