package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_50d4436d42$17 implements DetailsListener {

	final Audioplayer_1581133119_50d4436d42 s;
	final AudioItem val$item;

	Audioplayer_1581133119_50d4436d42$17(
			Audioplayer_1581133119_50d4436d42 s,
			AudioItem val$item) {
		this.s = s;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		// Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and genre
		// empty rather than null, and the comment is always cleared.
		s.removeDialog(3);
		Audioplayer_1581133119_50d4436d42.cancelTrackInfoLoading(s);
		s.infoTitle = val$item.title;
		if (details != null) {
			s.infoArtist = details.artist;
			s.infoAlbum = details.album;
			s.infoGenre = details.genre;
		} else {
			s.infoArtist = "";
			s.infoAlbum = "";
			s.infoGenre = "";
		}
		s.infoComment = "";
		s.infoPath = val$item.path;

		Audioplayer_1581133119_50d4436d42.updateTrackDetails(s);
		s.trackInfoShown = true;
		Audioplayer_1581133119_50d4436d42.prepareDetailsDialog(s);
		s.showDialog(2);
	}
}
