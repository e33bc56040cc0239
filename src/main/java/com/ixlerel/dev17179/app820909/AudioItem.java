package com.ixlerel.dev17179.app820909;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (an asset path or an http(s) address), what it is called
 * and what kind of track it is. Parcelable, so screens keep it across recreation and hand it to
 * services in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as named in the screens' track_types arrays and in the playlist file. A FEED
     * is a podcast feed that expanding turns into REMOTE tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A track that matches no real one. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** A bundled asset, opened from the app's assets. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is an http(s) address: a remote file or a live stream. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        return areSameTrack(this, other);
    }

    /** Same uri; false when either item is null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && TextUtils.equals(a.uri, b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
