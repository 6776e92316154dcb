/*
 * Removes dialog 3 and tells the user, in a long toast, that track info could not be obtained.
 */
package com.belvadex.rayyan;

import android.widget.Toast;

final class Audioplayer_1592539714_6868ae46e5$19 implements Runnable {

	final Audioplayer_1592539714_6868ae46e5 this$0;

	Audioplayer_1592539714_6868ae46e5$19(Audioplayer_1592539714_6868ae46e5 this$0) {
		
		this.this$0 = this$0;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
