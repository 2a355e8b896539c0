package com.ixdara.bulbul.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.plugin.MaterialEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ixdara.bulbul.AppTestRunner;

import java.util.ArrayList;

/**
 * The rule the deal and contact forms' custom fields rest on: which values stop a save.
 */
@RunWith(AppTestRunner.class)
public class BaseActivityTest {
    private BaseActivity activity;

    @Before
    public void setUp() {
        CommonData.setUserData(new Gson().fromJson("{\"user_id\":\"7\",\"access_token\":\"token\",\"role\":1,"
                + "\"user_details\":{\"business_owner_id\":\"7\"},\"bo_setting\":[{}]}", UserData.class));
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    private static CustomField field(int id, int type, int required) {
        return new Gson().fromJson("{\"id\":" + id + ",\"data_type_id\":" + type + ",\"is_required\":" + required
                + ",\"display_name\":\"Field " + id + "\"}", CustomField.class);
    }

    private EditText input(LinearLayout container, String text) {
        LinearLayout row = new LinearLayout(activity);
        MaterialEditText editText = new MaterialEditText(activity, null);
        editText.setId(R.id.metCustomField);
        editText.setText(text);
        row.addView(editText);
        container.addView(row);
        return editText;
    }

    @Test
    public void customFieldsStopASaveOnAnEmptyRequiredFieldOrABadEmail() {
        LinearLayout container = new LinearLayout(activity);
        ArrayList<CustomField> fields = new ArrayList<>();
        fields.add(field(1, 12, 1));
        fields.add(field(2, 9, 0));
        EditText required = input(container, "");
        EditText email = input(container, "");

        // The empty optional field passes; the empty required one does not.
        assertFalse(activity.validateCustomFields(container, fields));
        required.setText("Acme");
        assertTrue(activity.validateCustomFields(container, fields));

        email.setText("not-an-address");
        assertFalse(activity.validateCustomFields(container, fields));
        email.setText("ann@example.com");
        assertTrue(activity.validateCustomFields(container, fields));
    }
}
