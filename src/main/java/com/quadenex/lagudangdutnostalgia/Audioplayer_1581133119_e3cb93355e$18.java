package com.quadenex.lagudangdutnostalgia;

/**
* Shows the track information dialog without any loaded details.
*/
 final class Audioplayer_1581133119_e3cb93355e$18 implements Runnable {
	
	final @Override
	public void run() {
		// Sets the same fields as the details callback, all empty except title and path. Here
		// prepareDetailsDialog runs before the fields are set, not after.
		outer.removeDialog(3);
		Audioplayer_1581133119_e3cb93355e.cancelTrackInfoLoading(this.outer);
		Audioplayer_1581133119_e3cb93355e.prepareDetailsDialog(this.outer);
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		
		Audioplayer_1581133119_e3cb93355e.updateTrackDetails(this.outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

	Audioplayer_1581133119_e3cb93355e$18(final Audioplayer_1581133119_e3cb93355e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
	final AudioItem item;
}
