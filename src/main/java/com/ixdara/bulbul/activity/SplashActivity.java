package com.ixdara.bulbul.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.models.AppVersion;
import com.ixdara.bulbul.models.BOSettingModel;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;

/**
 * The launcher. It checks the app version with the server (a forced update stops here), then
 * opens Home for a stored session and Login otherwise. Notifications and logout also land here.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Defaults of the signed-in account's business settings, read by the new-deal form.
     */
    public static String default_Currency;
    public static String default_country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        checkAppVersion();
    }

    private void checkAppVersion() {
        CommonParams params = new CommonParams.Builder(this).build();
        RestClient.getApiInterface(this).appVersion(params.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, false) {
            @Override
            public void success(BaseModel baseModel) {
                AppVersion appVersion = null;
                try {
                    appVersion = baseModel.toResponseModel(AppVersion.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (appVersion != null && appVersion.getForceUpdate() == 1
                        && appVersion.getLatestVersion() > Utils.getAppVersion(SplashActivity.this)) {
                    showForceUpdate(appVersion.getUpdateLink());
                } else {
                    route();
                }
            }

            @Override
            public void failure(APIError error) {
                route();
            }
        });
    }

    private void showForceUpdate(String link) {
        new AlertDialog.Builder(this)
                .setMessage("A new version of " + getStrings(R.string.app_name) + " is available. Please update to continue.")
                .setCancelable(false)
                .setPositiveButton("Update", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                })
                .show();
    }

    /**
     * Login when no user or access token is stored (passing on "email" and "bulbul_user_exists"
     * when this screen was given them), else Home with the account's defaults set.
     */
    private void route() {
        UserData userData = CommonData.getUserData();
        Intent intent;
        if (userData == null || userData.getAccessToken().isEmpty()) {
            intent = new Intent(this, LoginActivity.class);
            if (getIntent().hasExtra("email"))
                intent.putExtra("email", getIntent().getStringExtra("email"));
            if (getIntent().hasExtra("bulbul_user_exists"))
                intent.putExtra("bulbul_user_exists", getIntent().getBooleanExtra("bulbul_user_exists", false));
        } else {
            if (userData.getBoSettings() != null && !userData.getBoSettings().isEmpty()) {
                BOSettingModel settings = userData.getBoSettings().get(0);
                if (settings.getDefault_currency() != null) {
                    default_Currency = settings.getDefault_currency();
                    default_country = settings.getDefault_country();
                }
            }
            intent = new Intent(this, HomeActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
