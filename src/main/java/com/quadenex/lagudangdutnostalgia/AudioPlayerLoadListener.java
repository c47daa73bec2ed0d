package com.quadenex.lagudangdutnostalgia;

/**
 * Passes a finished load to the player through onTrackLoaded, together with the item this listener
 * was created for.
 */
final class AudioPlayerLoadListener implements TrackLoader.Callback {
  final AudioPlayer player;
  final AudioItem item;

  AudioPlayerLoadListener(AudioPlayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    this.player.onTrackLoaded(this.item, result);
  }

  /**
   * On other codes nothing happens, and the earlier trackErrorMessage stays in place.
   */
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep their message
    if ((code == TrackLoader.ERROR_NO_ENTRY) || (code == TrackLoader.ERROR_UNREADABLE))
      this.player.trackErrorMessage = message;
  }
}
