/*
 * One saved text result, stored through LitePal and passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor move the six fields in the same order, and
 * CREATOR rebuilds the object on the receiving side. Getters and setters cover every field except
 * id, which moves only through the parcel.
 */
package com.pridenor.minimalist.scanning.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.LitePalSupport;

/**
 * A saved result: the text taken from a file, with the file's type (1 image, 2 video, 3 audio),
 * path and name, and the date it was saved.
 */
public class TextIdentifyModel extends LitePalSupport implements Parcelable {
    private long id;
    private int type;
    private String path;
    private String name;
    private String date;
    private String content;

    public TextIdentifyModel() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them: a long, an int, then
     * four strings. If one side changes without the other, every value after the change lands in
     * the wrong field.
     */
    protected TextIdentifyModel(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        path = in.readString();
        name = in.readString();
        date = in.readString();
        content = in.readString();
    }

    /**
     * The factory that Parcelable requires. newArray only sizes the array and leaves its slots
     * null.
     */
    public static final Creator<TextIdentifyModel> CREATOR = new Creator<TextIdentifyModel>() {
        @Override
        public TextIdentifyModel createFromParcel(Parcel in) {
            return new TextIdentifyModel(in);
        }

        @Override
        public TextIdentifyModel[] newArray(int size) {
            return new TextIdentifyModel[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(content);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
