/*
 * Holds one module-customization entry whose value is kept as a raw String under its JSON key. Any
 * further parsing of that text is left to the caller.
 */
package com.ixdara.bulbul.models.boSettings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BOModel implements Serializable {

    @SerializedName("module_customization_settigs")
    @Expose
    private String moduleSettings;

    public String getModuleSettings() {
        return moduleSettings;
    }

    public void setModuleSettings(String moduleSettings) {
        this.moduleSettings = moduleSettings;
    }
}
