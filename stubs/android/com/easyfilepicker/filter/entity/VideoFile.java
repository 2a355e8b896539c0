// Part of the stand-in for the EasyFilePicker library (see BaseFile): a video picked by
// VideoPickActivity.
package com.easyfilepicker.filter.entity;

import android.os.Parcel;

public class VideoFile extends BaseFile {

    public VideoFile(long id, String path, long size) {
        super(id, path, size);
    }

    private VideoFile(Parcel in) {
        super(in);
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
