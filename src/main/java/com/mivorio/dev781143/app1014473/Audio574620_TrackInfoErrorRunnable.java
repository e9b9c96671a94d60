/*
 * Ends a failed track-info lookup by telling the user through the activity instead of opening the
 * info dialog.
 */
package com.mivorio.dev781143.app1014473;

import android.widget.Toast;

final class Audio574620_TrackInfoErrorRunnable implements Runnable {

	final Audio574620 activity;

	Audio574620_TrackInfoErrorRunnable(Audio574620 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed and a long toast is shown in place of the track info.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
