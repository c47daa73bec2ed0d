package com.quadenex.lagudangdutnostalgia;

/**
* Shows the track information dialog without any loaded details.
*/
 final class Audioplayer_1581133119_e3cb93355e$18 implements Runnable {
	
	final @Override
	public void run() {
		// Sets the same fields as the details callback, all empty except title and source. Here
		// access$4700 runs before the fields are set, not after.
		outer.removeDialog(3);
		Audioplayer_1581133119_e3cb93355e.access$4500(this.outer);
		Audioplayer_1581133119_e3cb93355e.access$4700(this.outer);
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoCopyright = "";
		outer.infoNotes = "";
		outer.infoSource = item.url;
		
		Audioplayer_1581133119_e3cb93355e.access$4300(this.outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

	Audioplayer_1581133119_e3cb93355e$18(final Audioplayer_1581133119_e3cb93355e audioplayer_1581133119_e3cb93355e, final AudioItem item) {
		this.outer = audioplayer_1581133119_e3cb93355e;
		this.item = item;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
	final AudioItem item;
}
