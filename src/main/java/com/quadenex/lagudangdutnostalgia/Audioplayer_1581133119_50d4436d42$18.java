/*
 * Shows the details dialog with only the item's title and path, after closing dialog 3 and
 * cancelling any track info loading; artist, album, genre and comment are left empty.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_50d4436d42$18 implements Runnable {

	final Audioplayer_1581133119_50d4436d42 player;
	final AudioItem item;

	Audioplayer_1581133119_50d4436d42$18(
			Audioplayer_1581133119_50d4436d42 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1581133119_50d4436d42.cancelTrackInfoLoading(player);
		Audioplayer_1581133119_50d4436d42.prepareDetailsDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoPath = item.path;

		Audioplayer_1581133119_50d4436d42.updateTrackDetails(player);
		player.trackInfoShown = true;
		player.showDialog(2);
	}
}
