// Part of the stand-in for the EasyFilePicker library (see BaseFilePickActivity): picks images.
package com.easyfilepicker.activity;

import com.easyfilepicker.filter.entity.BaseFile;
import com.easyfilepicker.filter.entity.ImageFile;

public class ImagePickActivity extends BaseFilePickActivity {

    public ImagePickActivity() {
        super("Pick images", "ResultPickImage", "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    @Override
    protected BaseFile newFile(long id, String path, long size) {
        return new ImageFile(id, path, size);
    }
}
