package com.quadenex.lagudangdutnostalgia;

/**
 * Fallback that shows dialog 2 with only the title and path, leaving the other info fields
 * empty.
 */
final class Audioplayer_1581133119_eb1552861c$18 implements Runnable {
  final Audioplayer_1581133119_eb1552861c outer;
  final AudioItem audioItem;

  Audioplayer_1581133119_eb1552861c$18(Audioplayer_1581133119_eb1552861c outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1581133119_eb1552861c.cancelTrackInfoLoading(outer);
    // Unlike onTrackInfo, prepareDetailsDialog runs here before the info fields are set.
    Audioplayer_1581133119_eb1552861c.prepareDetailsDialog(outer);
    outer.infoTitle = audioItem.title;
    outer.infoAlbum = "";
    outer.infoArtist = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoPath = audioItem.path;
    Audioplayer_1581133119_eb1552861c.updateTrackDetails(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
