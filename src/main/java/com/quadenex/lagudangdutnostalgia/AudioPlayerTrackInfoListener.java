/*
 * Fills the player's details from one item's track info and shows it in dialog 2. Dialog 3 is
 * removed and loading is cancelled first. Title and path come from the item, and artist, album and
 * genre from the info. The details are then updated and the dialog is prepared before it is shown.
 */
package com.quadenex.lagudangdutnostalgia;

final class AudioPlayerTrackInfoListener implements DetailsListener
{
  final AudioPlayer player;
  final AudioItem item;

  AudioPlayerTrackInfoListener(AudioPlayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    AudioPlayer.cancelTrackInfoLoading(this.player);
    this.player.infoTitle = this.item.title;
    // Null track info blanks artist, album and genre so the previous item's values are not shown.
    if (trackInfo != null)
    {
      this.player.infoArtist = trackInfo.artist;
      this.player.infoAlbum = trackInfo.album;
      this.player.infoGenre = trackInfo.genre;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    // The comment field is blanked even when track info is present, because it is never read from
    // the info.
    this.player.infoComment = "";
    this.player.infoPath = this.item.path;
    AudioPlayer.updateTrackDetails(this.player);
    this.player.trackInfoShown = true;
    AudioPlayer.prepareDetailsDialog(this.player);
    this.player.showDialog(2);
  }
}
