/*
 * Shows dialog 2 for an item without loaded details: after it closes dialog 3 and stops detail
 * loading, title and path come from the item and the other info fields are cleared.
 * prepareDetailsDialog runs before the fields are set.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133120_66c7785f6a$18
	implements Runnable
{
	Audioplayer_1581133120_66c7785f6a$18(Audioplayer_1581133120_66c7785f6a player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	final Audioplayer_1581133120_66c7785f6a player;
	final AudioItem item;
	@Override
	public final void run() {
	player.removeDialog(3);
	Audioplayer_1581133120_66c7785f6a.cancelTrackInfoLoading(player);
	Audioplayer_1581133120_66c7785f6a.prepareDetailsDialog(player);
	player.infoTitle = item.title;
	player.infoArtist = "";
	player.infoAlbum = "";
	player.infoGenre = "";
	player.infoComment = "";
	player.infoPath = item.path;
	Audioplayer_1581133120_66c7785f6a.updateTrackDetails(player);
	player.trackInfoShown = true;
	player.showDialog(2);
	}
}
