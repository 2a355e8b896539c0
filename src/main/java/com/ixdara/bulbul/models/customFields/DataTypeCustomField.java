package com.ixdara.bulbul.models.customFields;

import java.io.Serializable;

/**
 * One custom field data type (see CustomField.data_type_id). The app only stores the list, so
 * no member is read.
 */
public class DataTypeCustomField implements Serializable {
}
