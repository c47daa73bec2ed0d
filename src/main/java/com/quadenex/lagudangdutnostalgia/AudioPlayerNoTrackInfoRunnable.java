package com.quadenex.lagudangdutnostalgia;

/**
 * Same result as the track-info listener with no track info, run as a Runnable. Every field is
 * reset so nothing from the previous item remains.
 */
final class AudioPlayerNoTrackInfoRunnable implements Runnable
{
  final Audioplayer_1581133120_048513e792 player;
  final AudioItem item;

  AudioPlayerNoTrackInfoRunnable(Audioplayer_1581133120_048513e792 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1581133120_048513e792.access$4500(this.player);
    Audioplayer_1581133120_048513e792.access$4700(this.player);
    this.player.itemTitle = this.item.title;
    this.player.itemArtist = "";
    this.player.itemAlbum = "";
    this.player.itemYear = "";
    this.player.itemNotes = "";
    this.player.itemKey = this.item.key;
    Audioplayer_1581133120_048513e792.access$4300(this.player);
    this.player.showDetails = true;
    this.player.showDialog(2);
  }
}
