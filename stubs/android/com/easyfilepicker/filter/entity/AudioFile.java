// Part of the stand-in for the EasyFilePicker library (see BaseFile): an audio file picked by
// AudioPickActivity.
package com.easyfilepicker.filter.entity;

import android.os.Parcel;

public class AudioFile extends BaseFile {

    public AudioFile(long id, String path, long size) {
        super(id, path, size);
    }

    private AudioFile(Parcel in) {
        super(in);
    }

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };
}
