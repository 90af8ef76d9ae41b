/*
 * Holds one playlist entry's uri, text fields and TrackType, and sorts the uri into remote, asset
 * or local file so that players and downloaders know how to open it. Items are compared by uri
 * alone. Parcelable writes the fields in a fixed order, and CREATOR reads them back in the same
 * order.
 */
package com.mivorio.dev476632.app434497;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or stream of a playlist.
 *
 * Type strings of the track_types resource arrays (read by TrackType.fromString):
 * "audio" (an audio file, the default for an empty or unknown value), "feed" (an RSS 2.0 feed
 * that the playlist manager expands into its episodes) and "live" (a live stream: never
 * downloaded, its track info is the listener stats).
 * The uri of an item is an http(s) url (remote), "file:///android_asset/..." or a plain name
 * under the playlist's folder in the assets (asset), or an absolute path / file: uri (local file).
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO("audio"), FEED("feed"), LIVE("live");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public boolean isFeed() {
            return this == FEED;
        }

        public static TrackType fromString(String value) {
            if (value != null) {
                // Matching trims spaces and ignores case, so " Feed " gives FEED.
                String trimmed = value.trim();
                for (TrackType type : values()) {
                    if (type.value.equalsIgnoreCase(trimmed)) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    private static final String ASSET_PREFIX = "file:///android_asset/";

    public String uri = "";
    public String title = "";
    public String description = "";
    /** Publication date as found in the feed (RFC 822); DateParser reads it. */
    public String date = "";
    public String author = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type = TrackType.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        // Null arguments become "" or AUDIO, so these fields start non-null.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.AUDIO;
    }

    /**
     * An item with an empty uri, which is the same as no other item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Null-safe sameness test: two items are the same when both are non-null and have the same
     * non-empty uri.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        // An empty uri never matches, so two empty items are not the same; the comparison is
        // case-sensitive.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public boolean isEmpty() {
        return uri == null || uri.length() == 0;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file that can be stored in the cache; live streams cannot.
     */
    public boolean isDownloadable() {
        return isRemote() && !isLiveStream();
    }

    public boolean isAsset() {
        if (uri == null || uri.length() == 0) {
            return false;
        }
        return uri.startsWith(ASSET_PREFIX) || (!isRemote() && !isLocalFile() && uri.indexOf(':') < 0);
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || (uri.startsWith("file:") && !uri.startsWith(ASSET_PREFIX)));
    }

    /**
     * The path of an asset item in the assets: a plain name lies under the playlist's folder.
     */
    public String getAssetPath(String folder) {
        if (uri.startsWith(ASSET_PREFIX)) {
            return uri.substring(ASSET_PREFIX.length());
        }
        // Example: uri "ep1.mp3" in folder "shows" gives "shows/ep1.mp3"; with no folder the name
        // is used as is.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * The path of a local file item: "file:///sdcard/a.mp3" gives "/sdcard/a.mp3".
     */
    public String getLocalPath() {
        return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
    }

    /**
     * Items travel in intents (the service's current item, the ringtone request) and in saved
     * instance states.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads follow writeToParcel's order exactly. The first four go through the
            // constructor, which turns null strings into "" and the type string back into a
            // TrackType.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.fromString(in.readString()));
            item.date = in.readString();
            item.author = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its value string, which fromString reads back.
        out.writeString(type.value);
        out.writeString(date);
        out.writeString(author);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeInt(duration);
    }

    @Override
    public String toString() {
        // An untitled item shows as its uri.
        return title != null && title.length() > 0 ? title : uri;
    }
}
