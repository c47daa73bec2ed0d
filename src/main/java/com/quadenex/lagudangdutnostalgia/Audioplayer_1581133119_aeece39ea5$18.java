/*
 * Shows the details dialog without track details. It closes dialog 3, stops the info loading and
 * fills the info fields from the captured item alone, leaving artist, album, genre and comment
 * blank.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_aeece39ea5$18 implements Runnable
{
    final Audioplayer_1581133119_aeece39ea5 player;
    final AudioItem item;
    
    Audioplayer_1581133119_aeece39ea5$18(Audioplayer_1581133119_aeece39ea5 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        player.removeDialog(3);
        
        Audioplayer_1581133119_aeece39ea5.cancelTrackInfoLoading(player);
        
        // Unlike the track-info listener, this call runs before the fields are filled and before
        // trackInfoShown is set.
        Audioplayer_1581133119_aeece39ea5.prepareDetailsDialog(player);
        
        player.infoTitle = item.title;
        
        // These are set to empty strings so that no details from an earlier track remain in the
        // dialog.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        
        player.infoComment = "";
        player.infoPath = item.path;
        
        Audioplayer_1581133119_aeece39ea5.updateTrackDetails(player);
        
        player.trackInfoShown = true;
        
        player.showDialog(2);
    }
}
