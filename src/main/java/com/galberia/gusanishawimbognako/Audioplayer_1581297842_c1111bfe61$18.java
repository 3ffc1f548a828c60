package com.galberia.gusanishawimbognako;

/**
 * Fallback for when no track info is available: fills fields from the item only.
 */
final class Audioplayer_1581297842_c1111bfe61$18
implements Runnable {

    final Audioplayer_1581297842_c1111bfe61 this$0;
    final AudioItem val$item;

    Audioplayer_1581297842_c1111bfe61$18(Audioplayer_1581297842_c1111bfe61 audioplayer_1581297842_c1111bfe61, 
            AudioItem audioitem)
    {
        this$0 = audioplayer_1581297842_c1111bfe61;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1581297842_c1111bfe61.resetTrackFields(this$0);
        // Called before the title and path are set here, unlike the trackinfo callback.
        Audioplayer_1581297842_c1111bfe61.showTrackDialogs(this$0);
        this$0.title = val$item.title;
        // Artist, album, genre and lyrics are always empty on this path.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackLyrics = "";
        this$0.path = val$item.path;
        Audioplayer_1581297842_c1111bfe61.updateTrackView(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
