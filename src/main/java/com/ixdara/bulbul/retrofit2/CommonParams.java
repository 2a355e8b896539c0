package com.ixdara.bulbul.retrofit2;

import android.content.Context;

import com.ixdara.bulbul.appData.CommonData;

import java.util.HashMap;

/**
 * Form or query fields keyed by name, ready to hand to a Retrofit field map. Each value is sent as
 * its text. The map is shared with the Builder, not copied.
 */
public class CommonParams {
    HashMap<String, String> map;

    private CommonParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, String> getMap() {
        return this.map;
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static class Builder {
        HashMap<String, String> map;

        /**
         * Starts from the fields every request carries (app_version, device_type).
         */
        public Builder(Context context) {
            this.map = CommonData.getCommonParams(context);
        }

        public Builder add(String key, Object value) {
            // A null value adds no field rather than sending the text "null".
            if (value == null) {
                return this;
            }
            this.map.put(key, String.valueOf(value));
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
