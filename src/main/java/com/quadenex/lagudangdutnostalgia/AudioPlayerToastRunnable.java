package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class AudioPlayerToastRunnable implements Runnable
{
  final AudioPlayer player;

  AudioPlayerToastRunnable(AudioPlayer player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
