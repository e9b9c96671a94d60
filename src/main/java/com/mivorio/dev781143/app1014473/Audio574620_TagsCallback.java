/*
 * Receives the tags loaded for a playlist item and shows them in the activity's track-info dialog,
 * with the title and description taken from the item and artist, album and year taken from the
 * tags.
 */
package com.mivorio.dev781143.app1014473;

final class Audio574620_TagsCallback implements TagsCallback {

	final Audio574620 activity;
	final AudioItem item;

	Audio574620_TagsCallback(Audio574620 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(TrackTags tags) {
		// Dialog 3 is removed before dialog 2 opens. Missing tags leave artist, album and year as
		// empty strings, never null.
		activity.removeDialog(3);
		activity.stopBlink();
		activity.trackInfoTitle = item.title;
		if (tags != null) {
			// Tag fields are copied as they are, so a tags object with null fields passes those
			// nulls on.
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.refreshPlaylistView();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}
}
