/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, using the player as the
 * context.
 */
package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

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
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
