/*
 * Holds the text of one WhatsApp message template, read from the wa_template JSON key.
 */
package com.ixdara.bulbul.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WhatsappTemplate implements Serializable {

    @Expose
    @SerializedName("wa_template")
    private String template = "";

    public String getTemplate() {
        // The field starts as "" but setTemplate(null) or a JSON null can clear it, so the getter
        // checks again.
        return template == null ? "" : template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
