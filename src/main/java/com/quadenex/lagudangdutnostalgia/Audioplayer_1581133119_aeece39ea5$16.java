package com.quadenex.lagudangdutnostalgia;

/**
 * Load listener for the single item captured at construction.
 */
final class Audioplayer_1581133119_aeece39ea5$16 implements TrackLoader.LoadListener
{
    final Audioplayer_1581133119_aeece39ea5 this$0;
    final AudioItem val$item;
    
    Audioplayer_1581133119_aeece39ea5$16(Audioplayer_1581133119_aeece39ea5 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
    
    @Override
    public final void onStatus(final String s, final int n)
    {
        // only these codes keep the message
        if (n == -3 || n == -1)
        {
            this$0.statusMessage = s;
        }
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult)
    {
        // The result is passed on together with the captured item.
        Audioplayer_1581133119_aeece39ea5.access$2900(this$0, val$item, loadResult);
    }
}
