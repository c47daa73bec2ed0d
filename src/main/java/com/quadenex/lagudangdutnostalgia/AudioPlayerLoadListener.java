package com.quadenex.lagudangdutnostalgia;

/**
 * Passes a finished load to the player through access$2900, together with the item this listener
 * was created for.
 */
final class AudioPlayerLoadListener implements AudioItemLoader.LoadListener {
  final Audioplayer_1581133120_048513e792 player;
  final AudioItem item;

  AudioPlayerLoadListener(Audioplayer_1581133120_048513e792 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1581133120_048513e792.access$2900(this.player, this.item, result);
  }

  /**
   * On other codes nothing happens, and the earlier loadErrorMessage stays in place.
   */
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep their message
    if ((code == -3) || (code == -1))
      this.player.loadErrorMessage = message;
  }
}
