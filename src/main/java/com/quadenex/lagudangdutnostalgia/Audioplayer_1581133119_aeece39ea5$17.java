package com.quadenex.lagudangdutnostalgia;

/**
 * Fills the info fields for the captured item, then shows dialog 2.
 */
final class Audioplayer_1581133119_aeece39ea5$17 implements DetailsListener
{
    final Audioplayer_1581133119_aeece39ea5 this$0;
    final AudioItem val$item;
    
    Audioplayer_1581133119_aeece39ea5$17(Audioplayer_1581133119_aeece39ea5 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        
        Audioplayer_1581133119_aeece39ea5.cancelTrackInfoLoading(this$0);
        
        this$0.infoTitle = val$item.title;

        // A null trackInfo gives empty strings, not nulls, for artist, album and genre.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        
        // The comment is always cleared, whatever trackInfo holds.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        
        Audioplayer_1581133119_aeece39ea5.updateTrackDetails(this$0);
        
        // trackInfoShown is set only after every info field is assigned and before showDialog(2).
        this$0.trackInfoShown = true;
        
        Audioplayer_1581133119_aeece39ea5.prepareDetailsDialog(this$0);
        
        this$0.showDialog(2);
    }
}
