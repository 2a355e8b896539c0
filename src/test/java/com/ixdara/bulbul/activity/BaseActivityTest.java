package com.ixdara.bulbul.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.customFields.CustomField;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ixdara.bulbul.AppTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import stubserver.CrmStubServer;

/**
 * The branches the calling and custom-field jobs rest on: which calling options are offered and
 * where each leads, that the call screen opens only when the (stub) server allows the call, and
 * which custom field values stop a save.
 */
@RunWith(AppTestRunner.class)
public class BaseActivityTest {
    private BaseActivity activity;
    private String chosen;

    @Before
    public void setUp() {
        CommonData.setUserData(new Gson().fromJson("{\"user_id\":\"7\",\"access_token\":\"token\",\"role\":1,"
                + "\"user_details\":{\"business_owner_id\":\"7\"},\"bo_setting\":[{}]}", UserData.class));
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    private void showCallingOptions(String plivoUsername) {
        activity.showCallingOptions(plivoUsername, "+14155550100", null, new BaseActivity.CallingOptionsSelectListener() {
            @Override
            public void onBulbulCallingSelected() {
                chosen = "bulbul";
            }

            @Override
            public void onSimCallingSelected() {
                chosen = "sim";
            }
        });
    }

    private void pick(int item) {
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().getItem(item));
    }

    @Test
    public void callingOptionsOfferTheInAppCallOnlyWithAPlivoUser() {
        showCallingOptions("alice");
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        pick(0);
        assertEquals("bulbul", chosen);
        // The in-app call is the caller's to place.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Without Exotel or Knowlarity a SIM call goes through the phone's dialer.
        showCallingOptions("");
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        pick(0);
        assertEquals("sim", chosen);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B14155550100", dial.getData().toString());
    }

    /**
     * Signs in on the stub server through the app's own login request.
     */
    private void signIn(String email, String password) throws Exception {
        BaseModel reply = RestClient.getApiInterface(activity).login(new CommonParams.Builder(activity)
                .add("email", email).add("password", password).build().getMap()).execute().body();
        CommonData.setUserData(reply.toResponseModel(UserData.class));
    }

    private Intent checkBalance() throws Exception {
        boolean[] done = {false};
        activity.checkPlivoBalance("+14155550100", "Ann", 0, () -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aCallOpensOnlyWhenTheServerAllowsIt() throws Exception {
        CrmStubServer.reset();
        // A Plivo user without call balance is refused.
        signIn("lee@acme.example", "lee123");
        assertNull(checkBalance());

        signIn("sam@acme.example", "sam123");
        Intent call = checkBalance();
        assertEquals(CallerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+14155550100", call.getStringExtra("phone"));
        assertEquals("Ann", call.getStringExtra("name"));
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
        fields.add(field(3, 12, 0));
        EditText required = input(container, "");
        EditText email = input(container, "");
        input(container, "");

        // Empty optional fields pass; the empty required one does not.
        assertFalse(activity.validateCustomFields(container, fields));
        required.setText("Acme");
        assertTrue(activity.validateCustomFields(container, fields));

        email.setText("not-an-address");
        assertFalse(activity.validateCustomFields(container, fields));
        email.setText("ann@example.com");
        assertTrue(activity.validateCustomFields(container, fields));
        assertEquals("Acme", activity.fetchCustomValues(container, fields).optJSONObject(0).optString("value"));
    }
}
