package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133120_66c7785f6a$17
	implements DetailsListener
{
	Audioplayer_1581133120_66c7785f6a$17(Audioplayer_1581133120_66c7785f6a paramAudioPlayer, AudioItem paramAudioListItem)
	{
		this$0 = paramAudioPlayer;
		val$item = paramAudioListItem;
	}

	final Audioplayer_1581133120_66c7785f6a this$0;
	final AudioItem val$item;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the details fields are filled. Dialog 2 is shown last.
		this$0.removeDialog(3);
		Audioplayer_1581133120_66c7785f6a.cancelTrackInfoLoading(this$0);
		this$0.infoTitle = val$item.title;
		// Without track info, artist, album and genre are set to empty strings rather than left
		// from an earlier item.
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1581133120_66c7785f6a.updateTrackDetails(this$0);
		this$0.trackInfoShown = true;
		Audioplayer_1581133120_66c7785f6a.prepareDetailsDialog(this$0);
		this$0.showDialog(2);
	}
}
