// Stand-in for the EasyFilePicker library's file entry (com.easyfilepicker), which no registry
// serves: a picked file with its path, size, media store id (0 when the media store doesn't know
// it) and a name and thumbnail the caller may set.
package com.easyfilepicker.filter.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public abstract class BaseFile implements Parcelable {

    private final long id;
    private final String path;
    private final long size;
    private String name;
    private Bitmap thumbnail;

    protected BaseFile(long id, String path, long size) {
        this.id = id;
        this.path = path;
        this.size = size;
        this.name = new File(path).getName();
    }

    protected BaseFile(Parcel in) {
        id = in.readLong();
        path = in.readString();
        size = in.readLong();
        name = in.readString();
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(name);
        dest.writeParcelable(thumbnail, flags);
    }
}
