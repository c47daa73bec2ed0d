/*
 * When track details arrive for an item, it closes dialog 3, stops further detail loading, fills
 * the player's info fields from the item and trackInfo, then refreshes and shows dialog 2. A null
 * trackInfo leaves artist, album and genre blank, and the comment is always blank.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133120_66c7785f6a$17
	implements DetailsListener
{
	Audioplayer_1581133120_66c7785f6a$17(Audioplayer_1581133120_66c7785f6a player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	final Audioplayer_1581133120_66c7785f6a player;
	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audioplayer_1581133120_66c7785f6a.cancelTrackInfoLoading(player);
		player.infoTitle = item.title;
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoPath = item.path;
		Audioplayer_1581133120_66c7785f6a.updateTrackDetails(player);
		player.trackInfoShown = true;
		Audioplayer_1581133120_66c7785f6a.prepareDetailsDialog(player);
		player.showDialog(2);
	}
}
