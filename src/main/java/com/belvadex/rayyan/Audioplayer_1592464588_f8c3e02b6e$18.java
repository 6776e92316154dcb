/*
 * Runnable for one AudioItem that closes dialog 3, calls access$5300 and access$5500, then fills
 * the outer's track fields with the item's title and file name and blank metadata before showing
 * dialog 2.
 */
package com.belvadex.rayyan;

final class Audioplayer_1592464588_f8c3e02b6e$18
    implements Runnable
{

    final Audioplayer_1592464588_f8c3e02b6e outer;
    final AudioItem item;

    Audioplayer_1592464588_f8c3e02b6e$18(Audioplayer_1592464588_f8c3e02b6e outerClass, AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1592464588_f8c3e02b6e.access$5300(outer);
        // Here this runs before the track fields are filled, not after them as in the $17
        // callback.
        Audioplayer_1592464588_f8c3e02b6e.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackFileName = item.fileName;
        Audioplayer_1592464588_f8c3e02b6e.access$5100(outer);
        outer.trackInfoVisible = true;
        outer.showDialog(2);
    }
}
