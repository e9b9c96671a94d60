/*
 * Passes a track-info loader's results to the activity: a loaded track goes to showTrackInfo with
 * the item it was asked for, and a changed path is kept for some codes only.
 */
package com.mivorio.dev781143.app1014473;

final class Audio574620_TrackResultListener implements TrackInfoLoader.TrackResultListener {

	final Audio574620 activity;
	final AudioItem item;

	Audio574620_TrackResultListener(Audio574620 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onPathChanged(final String path, final int code) {
		// Only codes -1 and -3 record the path in lastBadHtml. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = path;
			break;
		}
	}
}
