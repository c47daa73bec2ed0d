/*
 * Track-load callback for one AudioItem: a result goes with that item to the outer onTrackLoaded,
 * while an error stores its message in trackErrorMessage only for the no-entry or unreadable
 * codes, and other codes are dropped.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_eb1552861c$16 implements TrackLoader.Callback {
  final Audioplayer_1581133119_eb1552861c outer;
  final AudioItem audioItem;

  Audioplayer_1581133119_eb1552861c$16(Audioplayer_1581133119_eb1552861c outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(LoadResult result) {
    outer.onTrackLoaded(audioItem, result);
  }

  @Override
  public final void onError(String errorMessage, int errorCode) {
    if (errorCode == TrackLoader.ERROR_NO_ENTRY || errorCode == TrackLoader.ERROR_UNREADABLE) {
      outer.trackErrorMessage = errorMessage;
    }
  }
}
