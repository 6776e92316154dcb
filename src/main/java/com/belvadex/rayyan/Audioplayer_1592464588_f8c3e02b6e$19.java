/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * resource.
 */
package com.belvadex.rayyan;

import android.widget.Toast;

final class Audioplayer_1592464588_f8c3e02b6e$19
    implements Runnable
{

    final Audioplayer_1592464588_f8c3e02b6e outer;

    Audioplayer_1592464588_f8c3e02b6e$19(Audioplayer_1592464588_f8c3e02b6e outerClass)
    {
        outer = outerClass;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
