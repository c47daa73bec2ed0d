/*
 * Handles loaded track details by filling the player's info fields and showing the details dialog;
 * with null details, artist, album and genre are left empty and the title and path still come from
 * the item.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_50d4436d42$17 implements DetailsListener {

	final Audioplayer_1581133119_50d4436d42 player;
	final AudioItem item;

	Audioplayer_1581133119_50d4436d42$17(
			Audioplayer_1581133119_50d4436d42 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		player.removeDialog(3);
		Audioplayer_1581133119_50d4436d42.cancelTrackInfoLoading(player);
		player.infoTitle = item.title;
		if (details != null) {
			player.infoArtist = details.artist;
			player.infoAlbum = details.album;
			player.infoGenre = details.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		// The comment is always cleared, since the loaded details do not supply one.
		player.infoComment = "";
		player.infoPath = item.path;

		Audioplayer_1581133119_50d4436d42.updateTrackDetails(player);
		player.trackInfoShown = true;
		Audioplayer_1581133119_50d4436d42.prepareDetailsDialog(player);
		player.showDialog(2);
	}
}
