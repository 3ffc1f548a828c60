package com.galberia.gusanishawimbognako;

// Fills the track info fields from the received info, or empty ones, and shows the info dialog
final class Audioplayer_1581297841_29b4036068$17 implements TrackInfoCallback {
	final Audioplayer_1581297841_29b4036068 outer;
	final AudioItem item;
	
	Audioplayer_1581297841_29b4036068$17(
		final Audioplayer_1581297841_29b4036068 outer,
		final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		outer.removeDialog(3);
		outer.hideProgress();
		
		// The file name and description always come from the item. The year stays empty even when
		// info arrives.
		outer.trackFileName = item.path;
		if (trackInfo != null) {
			outer.trackTitle = trackInfo.title;
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
		} else {
			outer.trackTitle = "";
			outer.trackArtist = "";
			outer.trackAlbum = "";
		}
		outer.trackYear = "";
		
		outer.trackDescription = item.description;
		// The fields must be filled before applyTrackInfo reads them, and trackInfoShown must be
		// set before refreshViews.
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.refreshViews();
		outer.showDialog(2);
	}
}
