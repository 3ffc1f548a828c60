package com.galberia.gusanishawimbognako;

// Shows the info dialog with empty track info fields
final class Audioplayer_1581297841_29b4036068$18 implements Runnable {
	final Audioplayer_1581297841_29b4036068 outer;
	final AudioItem item;
	
	Audioplayer_1581297841_29b4036068$18(
		final Audioplayer_1581297841_29b4036068 outer,
		final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.hideProgress();
        // Only the file name and description come from the item.
        outer.trackFileName = item.path;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackDescription = item.description;
        outer.applyTrackInfo();
        outer.trackInfoShown = true;
        outer.refreshViews();
        outer.showDialog(2);
	}
}
