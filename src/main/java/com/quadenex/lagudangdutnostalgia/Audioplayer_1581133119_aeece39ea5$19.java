package com.quadenex.lagudangdutnostalgia;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The info fields and trackInfoShown are not touched.
 */
final class Audioplayer_1581133119_aeece39ea5$19 implements Runnable
{
    final Audioplayer_1581133119_aeece39ea5 this$0;
    
    Audioplayer_1581133119_aeece39ea5$19(Audioplayer_1581133119_aeece39ea5 this$0)
    {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
