/*
 * When track info arrives for one audio item, fills the activity's info fields from the item and
 * the info, then sets showTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.belvadex.rayyan;

final class Audioplayer_1592539714_6868ae46e5$17 implements TrackInfoCallback {

	final Audioplayer_1592539714_6868ae46e5 this$0;
	final AudioItem val$item;

	Audioplayer_1592539714_6868ae46e5$17(Audioplayer_1592539714_6868ae46e5 this$0, AudioItem audioitem) {
		
		this.this$0 = this$0;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		this$0.removeDialog(3);
		Audioplayer_1592539714_6868ae46e5.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		if (trackinfo != null) {

			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else {

			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always empty, and the description comes from the item, not from
		// trackinfo.
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1592539714_6868ae46e5.access$5100(this$0);
		this$0.showTrackInfo = true;
		Audioplayer_1592539714_6868ae46e5.access$5500(this$0);
		this$0.showDialog(2);

	}

}
