// Part of the stand-in for the EasyFilePicker library (see BaseFile): an image picked by
// ImagePickActivity.
package com.easyfilepicker.filter.entity;

import android.os.Parcel;

public class ImageFile extends BaseFile {

    public ImageFile(long id, String path, long size) {
        super(id, path, size);
    }

    private ImageFile(Parcel in) {
        super(in);
    }

    public static final Creator<ImageFile> CREATOR = new Creator<ImageFile>() {
        @Override
        public ImageFile createFromParcel(Parcel in) {
            return new ImageFile(in);
        }

        @Override
        public ImageFile[] newArray(int size) {
            return new ImageFile[size];
        }
    };
}
