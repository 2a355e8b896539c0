// Part of the stand-in for the EasyFilePicker library (see BaseFile): a document or other file
// picked by NormalFilePickActivity.
package com.easyfilepicker.filter.entity;

import android.os.Parcel;

public class NormalFile extends BaseFile {

    public NormalFile(long id, String path, long size) {
        super(id, path, size);
    }

    private NormalFile(Parcel in) {
        super(in);
    }

    public static final Creator<NormalFile> CREATOR = new Creator<NormalFile>() {
        @Override
        public NormalFile createFromParcel(Parcel in) {
            return new NormalFile(in);
        }

        @Override
        public NormalFile[] newArray(int size) {
            return new NormalFile[size];
        }
    };
}
