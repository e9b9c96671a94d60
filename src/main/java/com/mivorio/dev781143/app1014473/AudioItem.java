/*
 * Describes a playlist track by URL, title, description and source, with album, artist and year
 * that can be filled in later, and carries it between components as a Parcelable. Tracks are
 * matched on source, URL, title and description; the tag fields play no part. The source also
 * decides whether a track can be cached, whether its URL is shown and whether it is live.
 */
package com.mivorio.dev781143.app1014473;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The source says where it comes from: an asset file (relative to the
 * playlist's folder), a remote audio file, a live stream, or a playlist file (.m3u or .pls) that
 * the expander replaces with the tracks it lists.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source of a track type as written in the track type arrays ("asset", "url",
         * "stream", "playlist").
         */
        public static Source fromType(String type) {
            // Example: " playlist " gives PLAYLIST. An unknown word throws
            // IllegalArgumentException, and a null type throws NullPointerException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public String album;
    public String artist;
    public String year;
    public final Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        // The three final text fields are empty rather than null, while album, artist and year
        // stay null.
        return new AudioItem("", "", "", Source.URL);
    }

    /**
     * True when other is the same track: same source, URL, title and description.
     */
    public boolean matches(AudioItem other) {
        return other != null
                && source == other.source
                && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same track; a null a never matches a
        // non-null b.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Only remote audio files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * An asset's URL is a path inside the app, so it is not shown or shared.
     */
    public boolean isUrlShown() {
        return source != Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel. The source is written as its
        // enum name.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The tag fields are read into locals first, because the constructor needs the source,
            // and the source is the last string in the parcel.
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // An unknown source name throws IllegalArgumentException here.
            AudioItem item = new AudioItem(url, title, description, Source.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
