package com.quadenex.lagudangdutnostalgia;

/**
* Shows the track information dialog once the details arrive.
*/
 final class Audioplayer_1581133119_e3cb93355e$17 implements DetailsListener {
	final @Override
	public void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1581133119_e3cb93355e.cancelTrackInfoLoading(this.outer);
		outer.infoTitle = item.title;
		
		if (info!=null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
			
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre =  "";
		}

		// The comment is always empty, and the path is the item's URL, whatever the details hold.
		outer.infoComment = "";
		outer.infoPath = item.path;
		
		Audioplayer_1581133119_e3cb93355e.updateTrackDetails(this.outer);
		outer.trackInfoShown = true;
		Audioplayer_1581133119_e3cb93355e.prepareDetailsDialog(this.outer);
		outer.showDialog(2);
	}

	Audioplayer_1581133119_e3cb93355e$17(final Audioplayer_1581133119_e3cb93355e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
	final AudioItem item;
}
