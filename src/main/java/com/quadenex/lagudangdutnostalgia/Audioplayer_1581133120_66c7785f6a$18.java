package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133120_66c7785f6a$18
	implements Runnable
{
	Audioplayer_1581133120_66c7785f6a$18(Audioplayer_1581133120_66c7785f6a paramAudioPlayer, AudioItem paramAudioListItem)
	{
		this$0 = paramAudioPlayer;
		val$item = paramAudioListItem;
	}

	final Audioplayer_1581133120_66c7785f6a this$0;
	final AudioItem val$item;
	@Override
	public final void run() {
	this$0.removeDialog(3);
	Audioplayer_1581133120_66c7785f6a.cancelTrackInfoLoading(this$0);
	Audioplayer_1581133120_66c7785f6a.prepareDetailsDialog(this$0);
	this$0.infoTitle = val$item.title;
	this$0.infoArtist = "";
	this$0.infoAlbum = "";
	this$0.infoGenre = "";
	this$0.infoComment = "";
	this$0.infoPath = val$item.path;
	Audioplayer_1581133120_66c7785f6a.updateTrackDetails(this$0);
	this$0.trackInfoShown = true;
	this$0.showDialog(2);
	}
}
