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
	public final void onDetails(TrackInfo trackInfo) {
		// Dialog 3 is removed before the details fields are filled. Dialog 2 is shown last.
		this$0.removeDialog(3);
		Audioplayer_1581133120_66c7785f6a.access$4500(this$0);
		this$0.detailsTitle = val$item.title;
		// Without track info, artist, album and genre are set to empty strings rather than left
		// from an earlier item.
		if (trackInfo != null) {
			this$0.detailsArtist = trackInfo.artist;
			this$0.detailsAlbum = trackInfo.album;
			this$0.detailsGenre = trackInfo.genre;
		} else {
			this$0.detailsArtist = "";
			this$0.detailsAlbum = "";
			this$0.detailsGenre = "";
		}
		this$0.detailsComment = "";
		this$0.detailsLocation = val$item.location;
		Audioplayer_1581133120_66c7785f6a.access$4300(this$0);
		this$0.showingDetails = true;
		Audioplayer_1581133120_66c7785f6a.access$4700(this$0);
		this$0.showDialog(2);
	}
}
