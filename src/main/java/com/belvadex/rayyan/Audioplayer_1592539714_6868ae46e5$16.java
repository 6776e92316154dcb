/*
 * Loader callback tied to one audio item of the player activity: a finished load is passed back to
 * the activity along with that item.
 */
package com.belvadex.rayyan;

final class Audioplayer_1592539714_6868ae46e5$16 implements Loader.LoaderCallback {

	final Audioplayer_1592539714_6868ae46e5 this$0;
	final AudioItem val$item;
	
	Audioplayer_1592539714_6868ae46e5$16(Audioplayer_1592539714_6868ae46e5 this$0, AudioItem audioitem) {
		
		this.this$0 = this$0;
		this.val$item = audioitem;
	}

	@Override
	public final void onLoadComplete(LoadResult loadresult) {

		Audioplayer_1592539714_6868ae46e5.access$3300(this$0, val$item, loadresult);
	}

	@Override
	public final void onLoadMessage(String message, int resultCode) {
		// Keep the message for the error codes.
		if (resultCode == Loader.CANNOT_PLAY || resultCode == Loader.FILE_MISSING)
			this$0.lastErrorMessage = message;
	}

}
