/*
 * A form for changing the password, with fields for the current, new and confirmation passwords
 * and a show/hide toggle for each. Save first checks that the new password is valid and matches
 * the confirmation. It then sends the old and new passwords with the user's stored credentials. On
 * success, the access token returned by the server replaces the stored one in CommonData and the
 * user data, and the screen finishes with RESULT_OK.
 */
package com.ixdara.bulbul.activity;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import retrofit2.Call;

public class ChangePasswordActivity extends BaseActivity {
    private MaterialEditText metCurrentPassword;
    private MaterialEditText metPassword;
    private MaterialEditText metConfirmPassword;
    private TextView showHide1;
    private TextView showHide2;
    private TextView showHide3;
    private ImageView ivCross;
    private TextView tvSave;
    private ValidateClass validateClass;
    /**
     * Each flag records whether its field currently shows plain text. They start false to match
     * the masked fields.
     */
    private boolean isCurrentPasswordShown = false;
    private boolean isNewPasswordShown = false;
    private boolean isConfirmPasswordShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        initViews();
        validateClass = new ValidateClass(this);
        // One listener serves all five views and branches on the view id.
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {

                    case R.id.ivCross:
                        onBackPressed();
                        break;
                    case R.id.tvSave:
                        // The request is sent only when validation passes. Otherwise the validator
                        // has already flagged the offending field.
                        boolean isValidateDone = validate();
                        if (isValidateDone) {
                            save();
                        }
                        break;

                    case R.id.showHide1:
                        // Swapping the transformation method can move the cursor, so its position
                        // is read first and restored afterwards.
                        int cursorPos = metCurrentPassword.getSelectionStart();
                        if (isCurrentPasswordShown) {
                            showHide1.setText(getStrings(R.string.show));
                            isCurrentPasswordShown = false;
                            // A PasswordTransformationMethod masks the text, while null shows it
                            // in plain form.
                            metCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
                            metCurrentPassword.setSelection(cursorPos);
                        } else {
                            showHide1.setText(getStrings(R.string.hide));
                            isCurrentPasswordShown = true;
                            metCurrentPassword.setTransformationMethod(null);
                            metCurrentPassword.setSelection(cursorPos);
                        }
                        break;

                    case R.id.showHide2:
                        int cursorPos2 = metPassword.getSelectionStart();
                        if (isNewPasswordShown) {
                            showHide2.setText(getStrings(R.string.show));
                            isNewPasswordShown = false;
                            metPassword.setTransformationMethod(new PasswordTransformationMethod());
                            metPassword.setSelection(cursorPos2);
                        } else {
                            showHide2.setText(getStrings(R.string.hide));
                            isNewPasswordShown = true;
                            metPassword.setTransformationMethod(null);
                            metPassword.setSelection(cursorPos2);
                        }
                        break;

                    case R.id.showHide3:
                        int cursorPos3 = metConfirmPassword.getSelectionStart();
                        if (isConfirmPasswordShown) {
                            showHide3.setText(getStrings(R.string.show));
                            isConfirmPasswordShown = false;
                            metConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
                            metConfirmPassword.setSelection(cursorPos3);
                        } else {
                            showHide3.setText(getStrings(R.string.hide));
                            isConfirmPasswordShown = true;
                            metConfirmPassword.setTransformationMethod(null);
                            metConfirmPassword.setSelection(cursorPos3);
                        }
                        break;
                }
            }
        }, ivCross, tvSave, showHide1, showHide2, showHide3);
    }

    private void save(){
        UserData user = CommonData.getUserData();
        // Both passwords are trimmed before sending, so leading or trailing spaces typed in the
        // fields are not part of what the server receives.
        CommonParams commonParams = new CommonParams.Builder(this).add("access_token", user.getAccessToken())
                .add("domain", user.getDomain())
                .add("jungle_auth_id", user.getJungleAuthId())
                .add("role", user.getRole())
                .add("user_id", user.getUserId())
                .add("old_password", metCurrentPassword.getText().toString().trim())
                .add("new_password", metPassword.getText().toString().trim())
                .add("device_type", "1").build();

        Call<BaseModel> call = RestClient.getApiInterface(this).updatePassword(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel responseBody) {
                try {
                    // The server issues a new access token. It is written both to CommonData and
                    // into the user object, which is then saved, so later requests built from
                    // getUserData() use the new token.
                    CDResponse response = responseBody.toResponseModel(CDResponse.class);
                    CommonData.setAccessToken(response.getAccessToken());
                    user.setAccessToken(response.getAccessToken());
                    CommonData.setUserData(user);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // This runs even if parsing the token fails, so the caller sees RESULT_OK whenever
                // the request itself succeeds.
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void failure(APIError error) {

            }
        });



    }

    /**
     * Only the new password's format and its match with the confirmation are checked here. The
     * current password is passed to the server without a local check.
     */
    private boolean validate() {

        if (!validateClass.checkPasswordString(metPassword, getStrings(R.string.password_field_required),
                getStrings(R.string.password_field_invalid), true)) {
            return false;
        }
        if (!validateClass.doPasswordsMatch(metPassword, metConfirmPassword, getStrings(R.string.passwords_match))) {
            return false;
        }
        return true;
    }

    private void initViews() {
        metCurrentPassword = (MaterialEditText) findViewById(R.id.metCurrentPassword);
        metPassword = (MaterialEditText) findViewById(R.id.metPassword);
        metConfirmPassword = (MaterialEditText) findViewById(R.id.metConfirmPassword);
        showHide1 = (TextView) findViewById(R.id.showHide1);
        showHide2 = (TextView) findViewById(R.id.showHide2);
        showHide3 = (TextView) findViewById(R.id.showHide3);
        ivCross = (ImageView) findViewById(R.id.ivCross);
        tvSave = (TextView) findViewById(R.id.tvSave);
    }

    /**
     * Gson model for the update response, mapping the "access_token" field.
     */
    private class CDResponse implements Serializable {

        @SerializedName("access_token")
        @Expose
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

    }
}
