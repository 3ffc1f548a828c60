package com.galberia.gusanishawimbognako;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and tells the user.
 */
final class Audioplayer_1581297842_c1111bfe61$19
implements Runnable {

    final Audioplayer_1581297842_c1111bfe61 this$0;

    Audioplayer_1581297842_c1111bfe61$19(Audioplayer_1581297842_c1111bfe61 audioplayer_1581297842_c1111bfe61)
    {
        this$0 = audioplayer_1581297842_c1111bfe61;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
