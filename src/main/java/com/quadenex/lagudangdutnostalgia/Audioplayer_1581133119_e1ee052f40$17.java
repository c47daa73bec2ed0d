package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_e1ee052f40$17 implements DetailsListener {

	final Audioplayer_1581133119_e1ee052f40 outer;
	final AudioItem item;
	
	Audioplayer_1581133119_e1ee052f40$17(
			Audioplayer_1581133119_e1ee052f40 activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. When no details came back, the artist,
		// album and genre are blanked so values from an earlier track do not stay.
		outer.removeDialog(3);
		Audioplayer_1581133119_e1ee052f40.cancelTrackInfoLoading(outer);
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audioplayer_1581133119_e1ee052f40.updateTrackDetails(outer);
		outer.trackInfoShown = true;
		Audioplayer_1581133119_e1ee052f40.prepareDetailsDialog(outer);
		outer.showDialog(2);
	}

}
