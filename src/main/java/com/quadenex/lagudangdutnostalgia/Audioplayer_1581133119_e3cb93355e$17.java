package com.quadenex.lagudangdutnostalgia;

/**
* Shows the track information dialog once the details arrive.
*/
 final class Audioplayer_1581133119_e3cb93355e$17 implements DetailsListener {
	final @Override
	public void onDetails(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1581133119_e3cb93355e.access$4500(this.outer);
		outer.infoTitle = item.title;
		
		if (info!=null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoCopyright = info.copyright;
			
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoCopyright =  "";
		}

		// Notes are always empty, and the source is the item's URL, whatever the details hold.
		outer.infoNotes = "";
		outer.infoSource = item.url;
		
		Audioplayer_1581133119_e3cb93355e.access$4300(this.outer);
		outer.trackInfoShown = true;
		Audioplayer_1581133119_e3cb93355e.access$4700(this.outer);
		outer.showDialog(2);
	}

	Audioplayer_1581133119_e3cb93355e$17(final Audioplayer_1581133119_e3cb93355e audioplayer_1581133119_e3cb93355e, final AudioItem item) {
		this.outer = audioplayer_1581133119_e3cb93355e;
		this.item = item;
	}

	final Audioplayer_1581133119_e3cb93355e outer;
	final AudioItem item;
}
