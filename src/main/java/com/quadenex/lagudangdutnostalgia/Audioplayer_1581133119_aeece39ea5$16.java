/*
 * Forwards a track-load outcome to the player. A result goes to onTrackLoaded together with the
 * captured item, and an error message is kept on the player only for two codes.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_aeece39ea5$16 implements TrackLoader.Callback
{
    final Audioplayer_1581133119_aeece39ea5 player;
    final AudioItem item;
    
    Audioplayer_1581133119_aeece39ea5$16(Audioplayer_1581133119_aeece39ea5 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int code)
    {
        // only these codes keep the message
        if (code == TrackLoader.ERROR_NO_ENTRY || code == TrackLoader.ERROR_UNREADABLE)
        {
            player.trackErrorMessage = message;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult)
    {
        // Passes along the item captured at construction, together with the result.
        player.onTrackLoaded(item, loadResult);
    }
}
