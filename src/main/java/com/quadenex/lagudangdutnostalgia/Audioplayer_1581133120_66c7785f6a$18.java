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
	Audioplayer_1581133120_66c7785f6a.access$4500(this$0);
	Audioplayer_1581133120_66c7785f6a.access$4700(this$0);
	this$0.detailsTitle = val$item.title;
	this$0.detailsArtist = "";
	this$0.detailsAlbum = "";
	this$0.detailsGenre = "";
	this$0.detailsComment = "";
	this$0.detailsLocation = val$item.location;
	Audioplayer_1581133120_66c7785f6a.access$4300(this$0);
	this$0.showingDetails = true;
	this$0.showDialog(2);
	}
}
