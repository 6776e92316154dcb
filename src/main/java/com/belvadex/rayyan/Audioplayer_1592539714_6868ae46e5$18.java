/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, genre and comment left empty.
 */
package com.belvadex.rayyan;

final class Audioplayer_1592539714_6868ae46e5$18 implements Runnable {

	final Audioplayer_1592539714_6868ae46e5 this$0;
	final AudioItem val$item;

	Audioplayer_1592539714_6868ae46e5$18(Audioplayer_1592539714_6868ae46e5 this$0, AudioItem audioitem) {
		
		this.this$0 = this$0;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Audioplayer_1592539714_6868ae46e5.access$5300(this$0);
		// Unlike the TrackInfoCallback path, access$5500 runs here before the info fields are
		// filled rather than after showTrackInfo is set.
		Audioplayer_1592539714_6868ae46e5.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1592539714_6868ae46e5.access$5100(this$0);
		this$0.showTrackInfo = true;
		this$0.showDialog(2);

	}

}
