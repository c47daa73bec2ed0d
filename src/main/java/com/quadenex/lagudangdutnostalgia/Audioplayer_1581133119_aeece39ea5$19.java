package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The info fields and trackInfoShown are not touched.
 */
final class Audioplayer_1581133119_aeece39ea5$19 implements Runnable
{
    final Audioplayer_1581133119_aeece39ea5 player;
    
    Audioplayer_1581133119_aeece39ea5$19(Audioplayer_1581133119_aeece39ea5 player)
    {
        this.player = player;
    }
    
    @Override
    public final void run()
    {
        player.removeDialog(3);
        
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
