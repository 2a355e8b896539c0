/*
 * Collects multipart form fields as a map from part key to OkHttp RequestBody, filled through the
 * nested Builder. The Builder constructor seeds the map with the app-wide parameters from
 * CommonData. add, addFile and addArrayOfFiles then put more entries, and build hands that same
 * map to the outer object, whose getMap returns it for a request.
 */
package com.ixdara.bulbul.retrofit2;

import android.content.Context;

import com.ixdara.bulbul.appData.CommonData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MultipartParams {
    HashMap<String, RequestBody> map = new HashMap();

    private MultipartParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, RequestBody> getMap() {
        return this.map;
    }

    public static class Builder {
        HashMap<String, RequestBody> map;

        public Builder(Context context) {
            this.map = new HashMap();
            Set<Map.Entry<String, String>> set = CommonData.getCommonParams(context).entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Each common parameter becomes a text body. Each entry is then removed through
                // the iterator, so the map returned by getCommonParams is left empty once the loop
                // ends.
                this.map.put(String.valueOf(entry.getKey()), RetrofitUtils.getRequestBodyFromString(String.valueOf(entry.getValue())));
                it.remove();
            }
        }

        /**
         * Null values are skipped. Anything else is stringified, so 5 becomes the text body "5". A
         * key that is already present, including a common parameter, is replaced.
         */
        public Builder add(String key, Object value) {
            if (value == null) {
                return this;
            }
            this.map.put(key, RetrofitUtils.getRequestBodyFromString(String.valueOf(value)));
            return this;
        }

        public Builder addFile(String key, File fieldValue) {
            if (fieldValue == null) {
                return this;
            }
            // The file name is carried inside the key: key "photo" with file a.jpg gives photo";
            // filename="a.jpg. When that key is written into a form-data name="..." header, as
            // Retrofit's @PartMap does, it closes the name quote and adds a filename attribute.
            // The MIME type comes from the file via RetrofitUtils.
            this.map.put(key + "\"; filename=\"" + fieldValue.getName(), RequestBody.create(MediaType.parse(RetrofitUtils.getMimeType(fieldValue)), fieldValue));
            return this;
        }

        public Builder addArrayOfFiles(String key, ArrayList<File> fieldValue) {
            // A null or empty list leaves the map unchanged.
            if (!(fieldValue == null || fieldValue.size() == 0)) {
                for (int i = 0; i < fieldValue.size(); i++) {
                    if (fieldValue.get(i) != null) {
                        // Null elements are skipped. Because keys differ only by file name, two
                        // files with the same name under one key collapse to the later one.
                        this.map.put(key + "\"; filename=\"" + fieldValue.get(i).getName(), RequestBody.create(MediaType.parse(RetrofitUtils.getMimeType(fieldValue.get(i))), fieldValue.get(i)));
                    }
                }
            }
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
