/*
 * Fills the details dialog from the item alone: it removes dialog 3, stops track info loading,
 * sets the title and path, blanks artist, album, genre and comment, refreshes the details and
 * shows dialog 2.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_e1ee052f40$18 implements Runnable {

	final Audioplayer_1581133119_e1ee052f40 outer;
	final AudioItem item;
	
	Audioplayer_1581133119_e1ee052f40$18(
			Audioplayer_1581133119_e1ee052f40 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1581133119_e1ee052f40.cancelTrackInfoLoading(outer);
		Audioplayer_1581133119_e1ee052f40.prepareDetailsDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audioplayer_1581133119_e1ee052f40.updateTrackDetails(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
