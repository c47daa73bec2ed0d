package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_50d4436d42$18 implements Runnable {

	final Audioplayer_1581133119_50d4436d42 s;
	final AudioItem val$item;

	Audioplayer_1581133119_50d4436d42$18(
			Audioplayer_1581133119_50d4436d42 s,
			AudioItem val$item) {
		this.s = s;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Sets the same fields as the details callback but has no track info, so artist, album,
		// genre and comment are blanked. Here prepareDetailsDialog runs before the fields are set.
		s.removeDialog(3);
		Audioplayer_1581133119_50d4436d42.cancelTrackInfoLoading(s);
		Audioplayer_1581133119_50d4436d42.prepareDetailsDialog(s);
		s.infoTitle = val$item.title;
		s.infoArtist = "";
		s.infoAlbum = "";
		s.infoGenre = "";
		s.infoComment = "";
		s.infoPath = val$item.path;

		Audioplayer_1581133119_50d4436d42.updateTrackDetails(s);
		s.trackInfoShown = true;
		s.showDialog(2);
	}
}
