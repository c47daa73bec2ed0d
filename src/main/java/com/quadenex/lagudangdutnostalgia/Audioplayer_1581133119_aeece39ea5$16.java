package com.quadenex.lagudangdutnostalgia;

/**
 * Load listener for the single item captured at construction.
 */
final class Audioplayer_1581133119_aeece39ea5$16 implements TrackLoader.Callback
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
    public final void onError(final String s, final int n)
    {
        // only these codes keep the message
        if (n == -3 || n == -1)
        {
            this$0.trackErrorMessage = s;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult)
    {
        // The result is passed on together with the captured item.
        this$0.onTrackLoaded(val$item, loadResult);
    }
}
