package com.ixdara.bulbul.retrofit2;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RetrofitUtils {

    public static RequestBody getRequestBodyFromString(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * From the file's extension; "application/octet-stream" when it tells nothing.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }
}
