package com.quadenex.lagudangdutnostalgia;

/**
 * Fills the track info fields and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1581133119_eb1552861c$17 implements DetailsListener {
  final Audioplayer_1581133119_eb1552861c outer;
  final AudioItem audioItem;

  Audioplayer_1581133119_eb1552861c$17(Audioplayer_1581133119_eb1552861c outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    Audioplayer_1581133119_eb1552861c.cancelTrackInfoLoading(outer);
    outer.infoTitle = audioItem.title;
    // A null info clears album, artist and genre to empty strings, so values from a previously
    // shown track never carry over.
    if (info != null) {
      outer.infoAlbum = info.album;
      outer.infoArtist = info.artist;
      outer.infoGenre = info.genre;
    } else {
      outer.infoAlbum = "";
      outer.infoArtist = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoPath = audioItem.path;
    Audioplayer_1581133119_eb1552861c.updateTrackDetails(outer);
    // Set before showDialog(2), and before the prepareDetailsDialog call.
    outer.trackInfoShown = true;
    Audioplayer_1581133119_eb1552861c.prepareDetailsDialog(outer);
    outer.showDialog(2);
  }
}
