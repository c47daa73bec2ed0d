/*
 * Failure path for track info: it removes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

final class Audioplayer_1581133119_eb1552861c$19 implements Runnable {
  final Audioplayer_1581133119_eb1552861c outer;

  Audioplayer_1581133119_eb1552861c$19(Audioplayer_1581133119_eb1552861c outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
