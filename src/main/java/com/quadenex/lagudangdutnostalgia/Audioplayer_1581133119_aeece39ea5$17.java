/*
 * Handles arriving track details. It closes dialog 3, stops the info loading, fills the player's
 * info fields from the captured item and the details, then prepares dialog 2 and shows it.
 */
package com.quadenex.lagudangdutnostalgia;

final class Audioplayer_1581133119_aeece39ea5$17 implements DetailsListener
{
    final Audioplayer_1581133119_aeece39ea5 player;
    final AudioItem item;
    
    Audioplayer_1581133119_aeece39ea5$17(Audioplayer_1581133119_aeece39ea5 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        player.removeDialog(3);
        
        Audioplayer_1581133119_aeece39ea5.cancelTrackInfoLoading(player);
        
        player.infoTitle = item.title;

        // A null trackInfo still shows the dialog, with blank artist, album and genre, so no
        // values from an earlier track remain.
        if (trackInfo != null)
        {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        }
        else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        
        // The comment is blanked in both branches, and the path always comes from the item.
        player.infoComment = "";
        player.infoPath = item.path;
        
        Audioplayer_1581133119_aeece39ea5.updateTrackDetails(player);
        
        // trackInfoShown is set only after every info field is assigned and before showDialog(2).
        player.trackInfoShown = true;
        
        Audioplayer_1581133119_aeece39ea5.prepareDetailsDialog(player);
        
        player.showDialog(2);
    }
}
