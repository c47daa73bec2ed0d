package com.quadenex.lagudangdutnostalgia;

/**
 * Fills the info fields with only title and path from the item; the rest are empty strings.
 */
final class Audioplayer_1581133119_aeece39ea5$18 implements Runnable
{
    final Audioplayer_1581133119_aeece39ea5 this$0;
    final AudioItem val$item;
    
    Audioplayer_1581133119_aeece39ea5$18(Audioplayer_1581133119_aeece39ea5 this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        
        Audioplayer_1581133119_aeece39ea5.cancelTrackInfoLoading(this$0);
        
        // Unlike the track-info listener, this call runs before the fields are filled and before
        // trackInfoShown is set.
        Audioplayer_1581133119_aeece39ea5.prepareDetailsDialog(this$0);
        
        this$0.infoTitle = val$item.title;
        
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        
        Audioplayer_1581133119_aeece39ea5.updateTrackDetails(this$0);
        
        this$0.trackInfoShown = true;
        
        this$0.showDialog(2);
    }
}
