package com.quadenex.lagudangdutnostalgia;

/**
 * Fills the track info fields and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1581133119_eb1552861c$17 implements DetailsListener {
  final Audioplayer_1581133119_eb1552861c outer;
  final AudioItem audioItem;

  Audioplayer_1581133119_eb1552861c$17(Audioplayer_1581133119_eb1552861c audioplayer_1581133119_eb1552861c, AudioItem audioItem2) {
    this.outer = audioplayer_1581133119_eb1552861c;
    this.audioItem = audioItem2;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    Audioplayer_1581133119_eb1552861c.access$4500(outer);
    outer.infoTitle = audioItem.title;
    // A null info clears album, artist and details to empty strings, so values from a previously
    // shown track never carry over.
    if (info != null) {
      outer.infoAlbum = info.album;
      outer.infoArtist = info.artist;
      outer.infoDetails = info.details;
    } else {
      outer.infoAlbum = "";
      outer.infoArtist = "";
      outer.infoDetails = "";
    }
    outer.infoComment = "";
    outer.infoLocation = audioItem.location;
    Audioplayer_1581133119_eb1552861c.access$4300(outer);
    // Set before showDialog(2), and before the access$4700 call.
    outer.trackInfoShown = true;
    Audioplayer_1581133119_eb1552861c.access$4700(outer);
    outer.showDialog(2);
  }
}
