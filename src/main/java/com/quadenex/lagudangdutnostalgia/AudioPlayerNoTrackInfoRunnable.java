/*
 * Shows details for an item without fetched track info: dialog 3 is removed, loading is cancelled,
 * only title and path are filled, and dialog 2 is shown.
 */
package com.quadenex.lagudangdutnostalgia;

final class AudioPlayerNoTrackInfoRunnable implements Runnable
{
  final AudioPlayer player;
  final AudioItem item;

  AudioPlayerNoTrackInfoRunnable(AudioPlayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    AudioPlayer.cancelTrackInfoLoading(this.player);
    AudioPlayer.prepareDetailsDialog(this.player);
    this.player.infoTitle = this.item.title;
    // Artist, album, genre and comment are set to empty strings so values from an earlier item do
    // not stay on screen.
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    AudioPlayer.updateTrackDetails(this.player);
    this.player.trackInfoShown = true;
    this.player.showDialog(2);
  }
}
