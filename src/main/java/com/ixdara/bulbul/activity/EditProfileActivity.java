/*
 * Shows an edit-profile form filled from the cached user data. Name, phone and country code are
 * editable, and the company name is editable only for the BO role; email is shown greyed. Save
 * checks the fields, then posts updateProfile with the cached credentials and the new values. On
 * success it writes those values back into the cached UserData, persists them with saveUserInfo,
 * returns RESULT_OK and finishes. countryCode is set in setData, replaced by the country picker
 * and sent as phone_country_code.
 */
package com.ixdara.bulbul.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.countryCodePicker.adapter.CountryPickerAdapter;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;
import com.ixdara.bulbul.countryCodePicker.model.Country;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.UserDetails;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;

import retrofit2.Call;

public class EditProfileActivity extends BaseActivity {
    private MaterialEditText metName, metEmail, metPhone, metCompanyName;
    private ImageView ivCross;
    private TextView tvSave, tvCountryCode;
    private ValidateClass validateClass;
    /**
     * The dialling code sent on save. tvCountryCode shows the same code as "<flag> <code>".
     */
    private String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        initViews();
        // initViews must run first because setData writes into the views it looks up.
        setData();
        validateClass = new ValidateClass(this);

        // One listener serves the close button, the save button and the country-code row,
        // dispatching on view id.
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivCross:
                        onBackPressed();
                        break;
                    case R.id.tvSave:
                        if (validate())
                            save();
                        break;
                    case R.id.llCode:
                        Utils.hideSoftKeyboard(EditProfileActivity.this);
                        // The keyboard is hidden before the picker opens. A pick updates both
                        // countryCode and the label in the "<flag> <code>" form that save parses
                        // later.
                        CountrySelectionDailog.getInstance(EditProfileActivity.this, new CountryPickerAdapter.OnCountrySelectedListener() {
                            @Override
                            public void onCountrySelected(Country country) {
                                countryCode = country.getCountryCode();
                                tvCountryCode.setText(Utils.getFlag(country.getCountryShortCode()) + " " + country.getCountryCode());
                                CountrySelectionDailog.dismissDialog();
                            }
                        }).show();
                        break;

                }
            }
        }, ivCross, tvSave, findViewById(R.id.llCode));
    }

    private void save() {
        UserData userData = CommonData.getUserData();
        // Identity fields come from the cached UserData and the editable fields from the form.
        // Email is not sent.
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("business_owner_id", userData.getUserDetails().getBusinessOwnerId())
                .add("domain", userData.getDomain())
                .add("jungle_auth_id", userData.getJungleAuthId())
                .add("name", metName.getText().toString().trim())
                .add("company_name", metCompanyName.getText().toString().trim())
                .add("role", userData.getRole())
                .add("user_id", userData.getUserId())
                .add("phone_country_code", countryCode)
                .add("phone", metPhone.getText().toString().trim())
                .add("device_type", "1")
                .build();

        Call<BaseModel> call = RestClient.getApiInterface(this).updateProfile(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                userData.getUserDetails().setName(metName.getText().toString().trim());
                userData.getUserDetails().setPhone(metPhone.getText().toString().trim());
                userData.getUserDetails().setCompany(metCompanyName.getText().toString().trim());
                // The country code is read back from the label by splitting on a space and taking
                // the second part, so "<flag> +91" yields "+91". This depends on setData and the
                // picker both building the label in that form.
                userData.getUserDetails().setPhoneCountryCode(tvCountryCode.getText().toString().split(" ")[1]);
                Utils.saveUserInfo(EditProfileActivity.this, userData, false);
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Checks name, email, phone and company in that order and returns at the first failure.
     */
    private boolean validate() {
        if (!validateClass.checkName(metName)) {
            return false;
        }
        if (!validateClass.checkEmail(metEmail, getStrings(R.string.enter_valid_email))) {
            return false;

        }
        if (!validateClass.checkPhoneNumber(metPhone)) {
            return false;
        }

        // The company name is required only while it is editable; focusableInTouchMode is set in
        // setData from the role.
        if( metCompanyName.isFocusableInTouchMode() && metCompanyName.getText().toString().trim().isEmpty()){
            metCompanyName.setError(getStrings(R.string.error_required_field));
            return false;
        }
        return true;
    }

    private void setData() {
        UserDetails userData = CommonData.getUserData().getUserDetails();
        metName.setText(userData.getName());
        metEmail.setText(userData.getEmail());
        metPhone.setText(userData.getPhone());
        metCompanyName.setText(userData.getCompany() == null ? "" : userData.getCompany());
        // If building the label from the stored code throws, both the label and countryCode fall
        // back to the device's default country code.
        try {
            tvCountryCode.setText(Utils.getFlagFromCountryCode(this, userData.getPhoneCountryCode()) + " " + userData.getPhoneCountryCode());
            countryCode = userData.getPhoneCountryCode();
        } catch (Exception e) {
            e.printStackTrace();
            tvCountryCode.setText(Utils.getFlagFromCountryCode(this, Utils.getDefaultCountryCode(this)) + " " + Utils.getDefaultCountryCode(this));
            countryCode = Utils.getDefaultCountryCode(this);
        }
        // Puts the cursor at the end of the prefilled name.
        metName.setSelection(metName.getText().length());
        // Only the BO role may edit the company name; for other roles it is locked, cannot be
        // long-pressed and is greyed.
        if (CommonData.getUserData().getRole() == Constants.Roles.BO) {
            metCompanyName.setFocusableInTouchMode(true);
            metCompanyName.setFocusable(true);
        } else {
            metCompanyName.setFocusableInTouchMode(false);
            metCompanyName.setFocusable(false);
            metCompanyName.setLongClickable(false);
            metCompanyName.setTextColor(ContextCompat.getColor(this, R.color.medium_grey));
        }
    }

    private void initViews() {
        metName = (MaterialEditText) findViewById(R.id.metName);
        metEmail = (MaterialEditText) findViewById(R.id.metEmail);
        ivCross = (ImageView) findViewById(R.id.ivCross);
        tvSave = (TextView) findViewById(R.id.tvSave);
        metPhone = (MaterialEditText) findViewById(R.id.metPhone);
        tvCountryCode = (TextView) findViewById(R.id.tvCountryCode);
        metCompanyName = (MaterialEditText) findViewById(R.id.metCompanyName);
        // The phone field's floating label and hint use the contact-phone label from module
        // settings.
        metPhone.setFloatingLabelText(CommonData.getModuleSettings().getContactPhone().getValue());
        metPhone.setHint(CommonData.getModuleSettings().getContactPhone().getValue());
        // Email is greyed because save never sends it.
        metEmail.setTextColor(ContextCompat.getColor(this, R.color.medium_grey));
    }
}
