// Part of the stand-in for the EasyFilePicker library (see BaseFilePickActivity): picks videos.
package com.easyfilepicker.activity;

import com.easyfilepicker.filter.entity.BaseFile;
import com.easyfilepicker.filter.entity.VideoFile;

public class VideoPickActivity extends BaseFilePickActivity {

    public VideoPickActivity() {
        super("Pick videos", "ResultPickVideo", "mp4", "3gp", "mkv", "webm", "avi", "mov");
    }

    @Override
    protected BaseFile newFile(long id, String path, long size) {
        return new VideoFile(id, path, size);
    }
}
