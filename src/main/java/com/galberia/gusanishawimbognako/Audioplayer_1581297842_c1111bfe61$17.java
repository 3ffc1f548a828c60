package com.galberia.gusanishawimbognako;

/**
 * Fills the track fields from looked-up info for one item and then shows the track dialog.
 */
final class Audioplayer_1581297842_c1111bfe61$17
implements TrackInfoCallback {

    final Audioplayer_1581297842_c1111bfe61 this$0;
    final AudioItem val$item;

    Audioplayer_1581297842_c1111bfe61$17(Audioplayer_1581297842_c1111bfe61 audioplayer_1581297842_c1111bfe61, 
            AudioItem audioitem)
    {
        this$0 = audioplayer_1581297842_c1111bfe61;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are reset. Title and path always come from the
        // item, not from trackinfo.
        this$0.removeDialog(3);
        Audioplayer_1581297842_c1111bfe61.resetTrackFields(this$0);
        this$0.title = val$item.title;
        // Null info leaves artist, album and genre as empty strings. Lyrics are always cleared.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackLyrics = "";
        this$0.path = val$item.path;
        Audioplayer_1581297842_c1111bfe61.updateTrackView(this$0);
        // Set before the dialogs are shown, so showTrackDialogs and dialog 2 see the loaded state.
        this$0.infoLoaded = true;
        Audioplayer_1581297842_c1111bfe61.showTrackDialogs(this$0);
        this$0.showDialog(2);
    }
}
