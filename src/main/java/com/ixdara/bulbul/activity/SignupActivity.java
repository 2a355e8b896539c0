package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.CheckUser;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;

/**
 * First step of creating a workspace: the email (taken from the Google account when one is
 * given). An email that already belongs to a Bulbul user is sent back to log in; any other goes
 * back to LoginActivity under Intent.EXTRA_TEXT, where the password and company are entered.
 */
public class SignupActivity extends BaseActivity {

    private MaterialEditText metEmail;
    private ValidateClass validateClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        metEmail = findViewById(R.id.metEmail);
        validateClass = new ValidateClass(this);

        GoogleSignInAccount account = getIntent().getParcelableExtra("google_signin");
        if (account != null) {
            metEmail.setText(account.getEmail());
            metEmail.setFocusable(false);
            metEmail.setFocusableInTouchMode(false);
        }

        Utils.setOnClickListener(view -> {
            if (view.getId() == R.id.ivBack) onBackPressed();
            else onContinue();
        }, findViewById(R.id.ivBack), findViewById(R.id.btnContinue));
    }

    private void onContinue() {
        Utils.hideKeyboard(this);
        if (!validateClass.checkEmail(metEmail, getStrings(R.string.enter_valid_email)))
            return;
        String email = metEmail.getText().toString().trim();
        CommonParams params = new CommonParams.Builder(this)
                .add("email", email)
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).checkIfRegistered(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                try {
                    CheckUser user = baseModel.toResponseModel(CheckUser.class);
                    if (user.getIs_bulbul_user() == 1) {
                        Utils.snackBar(SignupActivity.this, "This email already has an account. Please log in.");
                        return;
                    }
                    Intent intent = getIntent();
                    intent.putExtra(Intent.EXTRA_TEXT, email);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }
}
