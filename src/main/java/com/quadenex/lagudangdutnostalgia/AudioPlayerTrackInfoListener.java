package com.quadenex.lagudangdutnostalgia;

/**
 * Closes dialog 3, fills the player's detail fields for this item and opens dialog 2.
 */
final class AudioPlayerTrackInfoListener implements TrackInfoListener
{
  final Audioplayer_1581133120_048513e792 player;
  final AudioItem item;

  AudioPlayerTrackInfoListener(Audioplayer_1581133120_048513e792 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer_1581133120_048513e792.access$4500(this.player);
    this.player.itemTitle = this.item.title;
    // Null track info blanks artist, album and year so the previous item's values are not shown.
    if (trackInfo != null)
    {
      this.player.itemArtist = trackInfo.artist;
      this.player.itemAlbum = trackInfo.album;
      this.player.itemYear = trackInfo.year;
    }
    else
    {
      this.player.itemArtist = "";
      this.player.itemAlbum = "";
      this.player.itemYear = "";
    }
    this.player.itemNotes = "";
    this.player.itemKey = this.item.key;
    // Runs after every field is set, so it sees this item's values.
    Audioplayer_1581133120_048513e792.access$4300(this.player);
    this.player.showDetails = true;
    Audioplayer_1581133120_048513e792.access$4700(this.player);
    this.player.showDialog(2);
  }
}
