/*
 * Fills the activity's track-info fields from a playlist item alone and opens the track-info
 * dialog, without any tag lookup.
 */
package com.mivorio.dev781143.app1014473;

final class Audio574620_ItemInfoRunnable implements Runnable {

	final Audio574620 activity;
	final AudioItem item;

	Audio574620_ItemInfoRunnable(Audio574620 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path has no tags: only the title and description come from the item. The other
		// fields are cleared before dialog 2 opens.
		activity.removeDialog(3);
		activity.stopBlink();
		activity.startRefreshAnimation();
		// The title comes from the item, as on the tags path, so both paths show the same title
		// for the same item.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
