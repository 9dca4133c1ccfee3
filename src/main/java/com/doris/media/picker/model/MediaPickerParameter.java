/*
 * Describes a pick request: media type, selection limit, colour resources and display flags. It is
 * built by chaining audio, video and max, and travels to the picker inside an Intent as a
 * Parcelable. The picker screen reads type to choose the table, title and grid, reads max for its
 * limit message, and passes the whole object to its item adapter. Fields are parcelled in
 * declaration order and read back in that order by the Parcel constructor.
 */
package com.doris.media.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

import lib.media.picker.core.R;

/**
 * What the picker lists and how it selects. By default it picks one image (type 1, max 1) with
 * no preview, marking the selection with a checkbox (showNum false); with showNum true the
 * selection order is shown as a number badge instead.
 */
public class MediaPickerParameter implements Parcelable {

    /** 1 image, 2 video, 3 audio. */
    private int type = 1;
    private int max = 1;
    /**
     * These hold colour resource IDs from the library's R class, not colour values.
     */
    private int audioIconColorRes = R.color.audio_icon_default;
    private int numBorderColorRes = R.color.media_picker_badge_border;
    private boolean needPreview;
    private boolean showNum;

    public MediaPickerParameter() {
    }

    protected MediaPickerParameter(Parcel in) {
        type = in.readInt();
        max = in.readInt();
        audioIconColorRes = in.readInt();
        numBorderColorRes = in.readInt();
        // Booleans travel as ints: any non-zero value reads as true, matching the 1 and 0 that
        // writeToParcel writes.
        needPreview = in.readInt() != 0;
        showNum = in.readInt() != 0;
    }

    /** Lists audio files instead of images. */
    public MediaPickerParameter audio() {
        // Each type call overwrites the one before, so audio().video() lists videos.
        type = 3;
        return this;
    }

    /** Lists videos instead of images. */
    public MediaPickerParameter video() {
        type = 2;
        return this;
    }

    /** The most items that can be selected at once. */
    public MediaPickerParameter max(int max) {
        // Stored as given, with no range check; the picker's limit message quotes this number.
        this.max = max;
        return this;
    }

    /** The caller's request code; the result does not carry it. */
    public MediaPickerParameter requestCode(int requestCode) {
        return this;
    }

    public int getType() {
        return type;
    }

    public int getMax() {
        return max;
    }

    public int getAudioIconColorRes() {
        return audioIconColorRes;
    }

    public int getNumBorderColorRes() {
        return numBorderColorRes;
    }

    public boolean getNeedPreview() {
        return needPreview;
    }

    public boolean getShowNum() {
        return showNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor.
        dest.writeInt(type);
        dest.writeInt(max);
        dest.writeInt(audioIconColorRes);
        dest.writeInt(numBorderColorRes);
        dest.writeInt(needPreview ? 1 : 0);
        dest.writeInt(showNum ? 1 : 0);
    }

    public static final Creator<MediaPickerParameter> CREATOR = new Creator<MediaPickerParameter>() {
        @Override
        public MediaPickerParameter createFromParcel(Parcel in) {
            return new MediaPickerParameter(in);
        }

        @Override
        public MediaPickerParameter[] newArray(int size) {
            return new MediaPickerParameter[size];
        }
    };
}
