// Part of the stand-in for the EasyFilePicker library (see BaseFilePickActivity): picks audio
// files.
package com.easyfilepicker.activity;

import com.easyfilepicker.filter.entity.AudioFile;
import com.easyfilepicker.filter.entity.BaseFile;

public class AudioPickActivity extends BaseFilePickActivity {

    public AudioPickActivity() {
        super("Pick audio", "ResultPickAudio", "mp3", "m4a", "aac", "wav", "ogg", "amr", "flac");
    }

    @Override
    protected BaseFile newFile(long id, String path, long size) {
        return new AudioFile(id, path, size);
    }
}
