package com.galberia.gusanishawimbognako;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched
final class Audioplayer_1581297841_29b4036068$19 implements Runnable {
    final Audioplayer_1581297841_29b4036068 outer;
    
    Audioplayer_1581297841_29b4036068$19(final Audioplayer_1581297841_29b4036068 outer) {
		super();
		this.outer = outer;
	}
    
    @Override
    public final void run() {
    	outer.removeDialog(3);
        outer.hideProgress();
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
