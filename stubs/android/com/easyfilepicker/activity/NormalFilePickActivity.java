// Part of the stand-in for the EasyFilePicker library (see BaseFilePickActivity): picks documents
// and other files of the suffixes the caller gives.
package com.easyfilepicker.activity;

import com.easyfilepicker.filter.entity.BaseFile;
import com.easyfilepicker.filter.entity.NormalFile;

public class NormalFilePickActivity extends BaseFilePickActivity {

    public NormalFilePickActivity() {
        super("Pick a file", "ResultPickFILE", "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip");
    }

    @Override
    protected BaseFile newFile(long id, String path, long size) {
        return new NormalFile(id, path, size);
    }
}
