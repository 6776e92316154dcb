/*
 * Receives track info for one AudioItem, closes dialog 3 and fills the outer player's track fields
 * before showing dialog 2. Both branches set the item's title and file name and clear the comment.
 * Only a non-null TrackInfo supplies artist, album and genre; otherwise they are blank.
 */
package com.belvadex.rayyan;

final class Audioplayer_1592464588_f8c3e02b6e$17
    implements TrackInfoCallback
{

    final Audioplayer_1592464588_f8c3e02b6e outer;
    final AudioItem item;

    Audioplayer_1592464588_f8c3e02b6e$17(Audioplayer_1592464588_f8c3e02b6e outerClass, AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1592464588_f8c3e02b6e.access$5300(outer);

        if(trackInfo != null)
        {
            outer.trackTitle = item.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
            outer.trackComment = "";
            outer.trackFileName = item.fileName;
            Audioplayer_1592464588_f8c3e02b6e.access$5100(outer);
            outer.trackInfoVisible = true;
            Audioplayer_1592464588_f8c3e02b6e.access$5500(outer);
            outer.showDialog(2);
        } else
        {
            // A null result still opens dialog 2, with an empty artist, album and genre.
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackFileName = item.fileName;
            Audioplayer_1592464588_f8c3e02b6e.access$5100(outer);
            outer.trackInfoVisible = true;
            Audioplayer_1592464588_f8c3e02b6e.access$5500(outer);
            outer.showDialog(2);
        }
    }
}
