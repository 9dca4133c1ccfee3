/*
 * Holds one media file's path, name, type, size and duration, and carries it between screens as a
 * Parcelable. Identity rests on the path alone, because equals and hashCode both use it, so two
 * models read at different times for the same file match in lists and sets. The Parcel constructor
 * reads fields in the order writeToParcel writes them, and CREATOR is what the platform uses to
 * rebuild instances.
 */
package com.doris.media.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One media file: type 1 image, 2 video, 3 audio. Two models are equal when their paths are, so
 * selection lists can find an item again after the list is reloaded.
 */
public class MediaModel implements Parcelable {

    /**
     * Starts as "" and setPath turns null into "", which equals and hashCode rely on.
     */
    private String path = "";
    private String name = "";
    private int type = 1;
    private long size;
    /** Milliseconds; 0 for images. */
    private long duration;

    public MediaModel() {
    }

    /**
     * Must read exactly the order writeToParcel writes (path, name, type, size, duration);
     * changing the order on one side only mixes the fields up.
     */
    protected MediaModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        type = in.readInt();
        size = in.readLong();
        duration = in.readLong();
    }

    public String getPath() {
        return path;
    }

    /** A null path is kept as "", so getPath never returns null. */
    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The duration as "mm:ss", or "h:mm:ss" from one hour on. For example 5,000 ms gives "00:05"
     * and 3,723,000 ms gives "1:02:03".
     */
    public String getDurationTransform() {
        // Negative durations count as 0 and give "00:00"; the division drops leftover
        // milliseconds, so 5,999 ms still gives "00:05".
        long seconds = Math.max(duration, 0) / 1000;
        long hours = seconds / 3600;
        // Minutes come from what is left after whole hours, so they stay below 60; for example
        // 3,599 s gives "59:59" with no hour part.
        long minutes = seconds % 3600 / 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @Override
    public boolean equals(Object o) {
        // Type, name, size and duration are not compared, so two models with the same path are
        // equal whatever else differs.
        return this == o || (o instanceof MediaModel && path.equals(((MediaModel) o).path));
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both depend only on path.
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "MediaModel{path='" + path + "', type=" + type + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    /**
     * Used by the platform to rebuild models from a Parcel, including the lists put into an
     * Intent.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };
}
