/*
 * Drives the login screen through three flows that all end in the same chain of requests. An email
 * and password login runs login, then accessTokenLogin, saveCurrencies and getBoSettings, then
 * moveNext and goToHome. With a company name entered, a signup runs getContinentInfo, then signup
 * or googleSignup, then saveCurrencies and getBoSettings. A Google sign-in runs checkUser and then
 * either googleSignin into accessTokenLogin, the signup screen, or a company-name prompt. The
 * account field selects the flow: non-null means a Google account is being used. Every path that
 * calls validate or disableLogin must reach enableLogin on failure, or the login button stays
 * disabled.
 */
package com.ixdara.bulbul.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.widget.NestedScrollView;

import com.ixdara.bulbul.MyApplication;
import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;
import com.ixdara.bulbul.appData.Constants;
import com.ixdara.bulbul.dialog.ProgressDialog;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.models.CheckUser;
import com.ixdara.bulbul.models.ContinentInfo;
import com.ixdara.bulbul.models.UserData;
import com.ixdara.bulbul.models.boSettings.GetBoResponse;
import com.ixdara.bulbul.models.boSettings.ModuleSettings;
import com.ixdara.bulbul.models.currency.CurrencyData;
import com.ixdara.bulbul.plivo.PlivoBackend;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.ResponseResolverArray;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private MaterialEditText email, password, metCompanyName;
    private Button btnLogin;
    private TextView showHide, forgotPassword, tvCreateAccount;
    private RelativeLayout rlPassword, companyParent;
    private NestedScrollView nestedScrollView;
    private ValidateClass validateClass;
    /**
     * Tracks whether the password is shown as plain text; the showHide click handler flips it.
     */
    private boolean isPasswordShown = false;
    private PlivoBackend backend;
    private Button btnGoogle;

    /**
     * Request code for the Google sign-in chooser; onActivityResult matches it to pass the result
     * on to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 22;
    /**
     * Google account from the last sign-in or from the signup screen's result; flushData resets it
     * to null. Being non-null switches the login button, getContinentInfo and the signup response
     * to the Google variants.
     */
    private GoogleSignInAccount account;
    /**
     * Holds the response of the first login step so that accessTokenLogin can copy its user
     * details onto the second response, which is parsed into a new UserData.
     */
    private UserData userData2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup sits in one try; an exception only prints a stack trace and leaves the rest of
        // the screen uninitialised.
        try {
            setContentView(R.layout.activity_login_new);
            mActivity = this;
            validateClass = new ValidateClass(this);
            initViews();
            initGoogleSignIn();
            backend = ((MyApplication) getApplication()).getBackend();

            Utils.setOnClickListener(this, btnLogin, showHide, forgotPassword, tvCreateAccount, btnGoogle);

            email.setOnFocusChangeListener((view, focus) -> {
                View imageLine = findViewById(R.id.viewEmail);
                changeBackgroundOnFocus(focus, imageLine);
            });

            password.setOnFocusChangeListener((view, focus) -> {
                View imageLine = findViewById(R.id.viewPassword);
                changeBackgroundOnFocus(focus, imageLine);
            });

            // The keyboard Done action on the password field logs in like the button does, but
            // without the Google-account branch that onClick checks.
            password.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validate()) {
                        chooseAPI();
                    }
                    return true;
                }
                return false;
            });

            // The caller decides whether the company field shows: true hides it for an existing
            // user, false shows it for a signup.
            if (getIntent().hasExtra("bulbul_user_exists"))
                handleCompanyParent(getIntent().getBooleanExtra("bulbul_user_exists", false));

            if (getIntent().hasExtra("email"))
                email.setText(getIntent().getStringExtra("email"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initGoogleSignIn() {
        // Requests an ID token with the app's client ID so that account.getIdToken() has a value
        // to send as google_token to googleSignup and googleLogin.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestIdToken(getStrings(R.string.GOOGLE_CLIENT_ID)).
                requestEmail().
                build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signing out at start so the next sign-in does not reuse a cached account.
        googleSignout();
    }

    private void googleSignout() {
        if (mGoogleSignInClient != null)
            mGoogleSignInClient.signOut();
    }

    private void changeBackgroundOnFocus(boolean focus, View imageLine) {
        if (focus)
            imageLine.setBackgroundColor(ContextCompat.getColor(this, R.color.baseColor));
        else
            imageLine.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_text_line_color_light));
    }

    /**
     * An empty company name means an existing user logging in; any other text is treated as a new
     * workspace signup.
     */
    private void chooseAPI() {
        if (metCompanyName.getText().toString().trim().isEmpty())
            login(false);
        else getContinentInfo();
    }

    private void getContinentInfo() {
        // Looks up the country and continent codes to send as ip_config with the signup.
        RestClient.getTookanInterface(this).getCountryCode().enqueue(new ResponseResolver<BaseModel>(LoginActivity.this, true, true) {
            @Override
            public void success(BaseModel response) {
                try {
                    ContinentInfo continentInfo = response.toResponseModel(ContinentInfo.class);
                    JsonObject json = new JsonObject();
                    json.addProperty("country_code", continentInfo.getCountryCode());
                    json.addProperty("continent_code", continentInfo.getContinentCode());

                    // A stored Google account turns the signup into a Google signup, which sends
                    // the token in place of a password.
                    if (account == null)
                        signup(json);
                    else googleSignup(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // On failure the signup still goes ahead, with empty codes, so the lookup never
                // blocks a signup.
                JsonObject json = new JsonObject();
                json.addProperty("country_code", "");
                json.addProperty("continent_code", "");

                if (account == null)
                    signup(json);
                else googleSignup(json);
            }
        });
    }


    /**
     * Removes every character that is not an ASCII letter or digit, e.g. "Co.&!" becomes "Co".
     */
    private String getFormattedString(String string) {
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(string);
        // Each match is escaped with a backslash so replaceAll treats the symbol literally. Only
        // non-alphanumeric characters reach this line, so escaping never changes a letter's
        // meaning.
        while (matcher.find())
            string = string.replaceAll(("\\" + matcher.group()), "");
        return string;
    }

    /**
     * Builds the workspace name from the company field: spaces become dashes and each piece keeps
     * only its letters and digits. Example: "Acme Co.!" becomes "Acme-Co.!", splits to
     * ["Acme","Co.!"], cleans to ["Acme","Co"], joins as "-Acme-Co" and returns "Acme-Co".
     */
    private String getFormattedCompanyName() {
        String companyName = metCompanyName.getText().toString().trim();
        companyName = companyName.replace(" ", "-");
        // String.split drops trailing empty pieces, so a trailing dash or space disappears, while
        // "A  B" keeps its inner empty piece and becomes "A--B".
        String[] split = companyName.split("-");
        String formattedCompanyName = "";
        for (int i = 0; i < split.length; i++) {
            split[i] = getFormattedString(split[i]);
            formattedCompanyName += "-" + split[i];
        }
        // Removes the leading dash that the loop adds before the first piece; an empty field still
        // gives one piece, so the string is at least "-".
        formattedCompanyName = formattedCompanyName.substring(1);
        return formattedCompanyName;
    }

    /**
     * API call-- Signup Api with email and password
     */
    private void signup(JsonObject json) {
        // The same formatted name is used both as the subdomain and as company_name.
        String formattedCompanyName = getFormattedCompanyName();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("domain", formattedCompanyName + ".workspace.example")
                .add("email", email.getText().toString().trim())
                .add("password", password.getText().toString())
                .add("timezone", Utils.getTimezone())
                .add("company_name", formattedCompanyName)
                .add("country", getCountryName())
                .add("utm_source", "bulbul_apps_signup")
                .add("utm_medium", "")
                .add("vertical_page", "")
                .add("ip_config", json.toString())
                .add("package_name", Utils.getPackageName(this))
                .add("device_type", "1")
                .build();

        // Keep the password out of the failure log
        String logParams = commonParams.toString();
        String enteredPassword = password.getText().toString();
        // The guard matters because String.replace with an empty target would insert "****"
        // between every character.
        if (!enteredPassword.isEmpty())
            logParams = logParams.replace(enteredPassword, "****");

        // The false flag marks this as an email signup, so the resolver sets the new-signup flag.
        RestClient.getApiInterface(this).signup(commonParams.getMap()).enqueue(signupResponseResolver(logParams, false));
    }

    private void googleSignup(JsonObject json) {
        String formattedCompanyName = getFormattedCompanyName();
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("domain", formattedCompanyName + ".workspace.example")
                .add("email", email.getText().toString().trim())
                .add("timezone", Utils.getTimezone())
                .add("company_name", formattedCompanyName)
                .add("country", getCountryName())
                .add("utm_source", "bulbul_apps_signup")
                .add("utm_medium", "")
                .add("vertical_page", "")
                .add("ip_config", json.toString())
                .add("package_name", Utils.getPackageName(this))
                .add("google_token", account.getIdToken())
                .add("google_id", account.getId())
                .build();

        // Keep the Google token out of the failure log
        String logParams = commonParams.toString();
        // The ID token is masked in the logged copy of the parameters in place of the absent
        // password.
        String googleToken = account.getIdToken();
        if (googleToken != null && !googleToken.isEmpty())
            logParams = logParams.replace(googleToken, "****");

        RestClient.getApiInterface(this).googleSignup(commonParams.getMap()).enqueue(signupResponseResolver(logParams, true));

    }

    /**
     * The flag is true for a Google signup and false for an email signup; on success both go to
     * saveCurrencies and on to the onboarding update.
     */
    private ResponseResolver signupResponseResolver(String params, boolean flag) {
        return new ResponseResolver<BaseModel>(this, false, true) {
            @Override
            public void success(BaseModel response) {
                UserData userData = new UserData();
                try {
                    userData = response.toResponseModel(UserData.class);
                    // Only the email and password signup is marked as a new signup.
                    if (!flag)
                        userData.setNewSignup(true);
                    initHippo(userData.getUserId());
                    saveCurrencies(userData);
                    updateOnBoardingStep(userData, Constants.OnBoardingSteps.STEP_SIGNUP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Failure clears the Google session and the form fields before re-enabling the
                // button, so the user starts over.
                flushData();
                enableLogin();

                try {
                    String logData = "Google Signup--->>>" + params;
                    log(logData);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
    }

    /**
     * First step of email login; a successful response only carries credentials, which
     * accessTokenLogin then exchanges.
     */
    private void login(boolean flag) {
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("email", email.getText().toString().trim())
                .add("password", password.getText().toString().trim())
                .add("is_cookie", false)
                .add("package_name", Utils.getPackageName(this))
                .add("device_type", "1")
                .add("device_token", FirebaseInstanceId.getInstance().getToken())
                .build();

        // Keep the password out of the failure log
        String logParams = commonParams.getMap().toString();
        // The trimmed password is masked because the trimmed value is what was sent.
        String enteredPassword = password.getText().toString().trim();
        if (!enteredPassword.isEmpty())
            logParams = logParams.replace(enteredPassword, "****");

        RestClient.getApiInterface(this).login(commonParams.getMap()).enqueue(loginResponseResolver(logParams));
    }

    private ResponseResolver<BaseModel> loginResponseResolver(String params) {
        return new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel response) {
                UserData userData = new UserData();
                try {
                    userData = response.toResponseModel(UserData.class);
                    // Login responses are never new signups, unlike the email signup path.
                    userData.setNewSignup(false);
                    accessTokenLogin(userData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                enableLogin();
                try {
                    String logData = "Login ----->>" + params;
                    log(logData);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
    }

    /**
     * Second login step, shared by the email and Google logins. It sends the access token, role
     * and IDs from the first response and passes the new response on to saveCurrencies.
     */
    private void accessTokenLogin(UserData userData) {
        this.userData2 = userData;
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("access_token", userData.getAccessToken())
                .add("role", "" + userData.getRole())
                .add("user_id", userData.getUserId())
                .add("jungle_auth_user_id", userData.getJungleAuthId())
                .add("package_name", Utils.getPackageName(this))
                .add("device_type", "1")
                .add("device_token", FirebaseInstanceId.getInstance().getToken())
                .build();

        RestClient.getApiInterface(this).loginAccessToken(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(LoginActivity.this, false, true) {
            @Override
            public void success(BaseModel response) {
                try {
                    UserData userData = response.toResponseModel(UserData.class);
                    // The second response is parsed fresh, so the user details from the first step
                    // are copied across.
                    userData.setUserDetails(userData2.getUserDetails());
                    initHippo(userData.getUserId());
                    saveCurrencies(userData);
                    // Only the first bo settings entry is read; an empty or missing list throws
                    // and is caught below, which skips the dismissal on the next lines.
                    if (userData.getBoSettings().get(0).getDefault_currency() != null) {
                        SplashActivity.default_Currency = userData.getBoSettings().get(0).getDefault_currency();
                        SplashActivity.default_country = userData.getBoSettings().get(0).getDefault_country();
                    }
                    // The progress dialog shown by checkUser in the Google path stays up until
                    // this point.
                    ProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                ProgressDialog.dismiss();
                enableLogin();
            }
        });
    }

    /**
     * Last network step of every flow: it stores module settings, user info, access token and
     * Plivo data, then leaves through moveNext.
     */
    private void getBoSettings(UserData userData) {
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("domain", userData.getDomain())
                .add("access_token", userData.getAccessToken())
                .add("role", userData.getRole())
                .add("device_type", "1")
                .build();
        RestClient.getApiInterface(this).getBoSettings(commonParams.getMap()).enqueue(new ResponseResolverArray<GetBoResponse>(this, true, true) {
            @Override
            public void success(GetBoResponse response) {
                try {
                    // Only parsing the module settings is guarded; the user is still saved and
                    // moved on if it fails.
                    CommonData.saveBoSettings(getModuleSettings(response.getData().get(0).getModuleSettings()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Utils.saveUserInfo(mActivity, userData, false);
                CommonData.setAccessToken(userData.getAccessToken());
                // moveNext reads the Plivo username back from CommonData.getUserData(), not from
                // this userData.
                setPlivoUserData(userData.getPlivoUsername());
                moveNext();
            }

            @Override
            public void failure(APIError error) {
                enableLogin();
            }
        });
    }

    /**
     * Returns null when the string is not a JSON object, and that null is passed on to
     * saveBoSettings.
     */
    private ModuleSettings getModuleSettings(String response) {
        try {
            // Throws if the settings are not a valid JSON object
            new JSONObject(response);
            // The JSONObject constructor above throws for a non-object string, so Gson only parses
            // input that passed that check.
            Gson gson = new Gson();
            return gson.fromJson(response, ModuleSettings.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plivo counts as integrated only for a non-null, non-empty username.
     */
    private boolean checkIfPlivoIntegrated(String username) {
        return username == null ? false : !username.isEmpty();
    }

    /**
     * Take permissions
     */
    private void checkPermissions() {
        // Below Android M permissions are granted at install, so it proceeds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            int writePermissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int documentPermissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int callPermissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

            // All four permissions must be granted to proceed without asking; any one missing
            // requests the whole set.
            if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED && writePermissionCheck == PackageManager.PERMISSION_GRANTED && documentPermissionCheck == PackageManager.PERMISSION_GRANTED && callPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                moveNext();
            } else {
                // 21 is the request code that onRequestPermissionsResult matches.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE}, 21);
            }
        } else {
            moveNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 21) {
            // Proceeds once any result comes back, whatever the individual grant values are.
            if (grantResults != null && grantResults.length > 0) {
                moveNext();
            }
            // The button is re-enabled whether or not moveNext ran.
            enableLogin();
        }
    }

    /**
     * Move to next screen
     */
    private void moveNext() {
        String plivoUsername = CommonData.getUserData().getPlivoUsername();
        // With Plivo integrated, the Firebase instance token is fetched first because
        // backend.login needs it, and HomeActivity opens only from its callback.
        if (checkIfPlivoIntegrated(plivoUsername)) {
            // Passing the activity scopes both listeners to it; a failed token fetch re-enables
            // the login button.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, instanceIdResult -> {
                        String mToken = instanceIdResult.getToken();
                        backend.login(LoginActivity.this, plivoUsername, "YOUR_PLIVO_PASSWORD", mToken,
                                aBoolean -> goToHome());
                    })
                    .addOnFailureListener(this, e -> enableLogin());
        } else {
            goToHome();
        }

    }

    /**
     * Resets the activity filter to 1 and the task user filter to the default before entering
     * HomeActivity, so a new session does not reuse earlier filters.
     */
    private void goToHome() {
        CommonData.setActivityFilter(1);
        CommonData.saveTaskFilterUser(Utils.getDefaultActivityUserFilter());
        updateTaskFilters();
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task means Back from HomeActivity does not return to the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true only for a valid email and a non-empty password. On success it also disables
     * the login button, so callers must re-enable it on every failure.
     */
    private Boolean validate() {
        // The keyboard is hidden first so a snackbar error is not covered by it.
        Utils.hideKeyboard(this);
        if (!validateClass.checkEmail(email, getStrings(R.string.enter_valid_email))) {
            return false;
        } else if (password.getText().toString().isEmpty()) {
            Utils.snackBar(this, getStrings(R.string.password_field_required));
            return false;
        }
        disableLogin();
        return true;
    }

    // This is the code for initialization of all the views(designs)
    private void initViews() {
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        btnLogin = findViewById(R.id.btnLogin);
        showHide = findViewById(R.id.showHide);
        forgotPassword = findViewById(R.id.forgotPassword);
        tvCreateAccount = findViewById(R.id.tvCreateAccount);
        companyParent = findViewById(R.id.companyParent);
        metCompanyName = findViewById(R.id.metCompanyName);
        rlPassword = findViewById(R.id.rlPassword);
        btnGoogle = findViewById(R.id.btnGoogle);

        nestedScrollView = findViewById(R.id.nestedScrollView);
        // Waits for the first layout with a non-zero height, then scrolls the form so its last
        // child's bottom edge meets the viewport.
        nestedScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = nestedScrollView.getHeight();
                if (height > 0) {
                    // The listener removes itself so the scroll runs only once.
                    nestedScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    View lastChild = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                    int bottom = lastChild.getBottom() + nestedScrollView.getPaddingBottom();
                    // Example: last child bottom 1800 plus 0 padding, height 1200 and scrollY 0
                    // give a delta of 600 pixels down; a negative delta scrolls up.
                    int delta = bottom - height - nestedScrollView.getScrollY();
                    nestedScrollView.smoothScrollBy(0, delta);
                    nestedScrollView.scrollBy(0, delta);
                }
            }
        });

        // Scales the Google icon to the small image size and sets it as the button's left
        // drawable.
        btnGoogle.setCompoundDrawables(Utils.getScaleDrawable(this, R.drawable.ic_google_signin, Math.round(getResources().getDimension(R.dimen.image_size_small))), null, null, null);
    }

    /**
     * Undoes disableLogin; called from the failure callbacks of every request in the login chain.
     */
    private void enableLogin() {
        btnLogin.setEnabled(true);
        btnLogin.setBackgroundResource(R.drawable.button_back);
    }

    private void disableLogin() {
        btnLogin.setEnabled(false);
        btnLogin.setBackgroundResource(R.drawable.button_back_disabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:

                // Without a Google account the usual validation applies; with one, the email is
                // already locked and only a company name is needed, which leads to googleSignup.
                if (account == null) {
                    if (validate())
                        chooseAPI();
                } else {
                    if (metCompanyName.getText().toString().trim().isEmpty()) {
                        Utils.snackBar(LoginActivity.this, getStrings(R.string.err_company_required));
                        return;
                    } else getContinentInfo();
                }

                break;

            case R.id.showHide:
                // Setting a transformation method can move the cursor, so its position is saved
                // and restored in both branches.
                int start = password.getSelectionStart();
                if (isPasswordShown) {
                    showHide.setText(getStrings(R.string.show));
                    isPasswordShown = false;
                    password.setTransformationMethod(new PasswordTransformationMethod());
                    password.setSelection(start);
                } else {
                    showHide.setText(getStrings(R.string.hide));
                    isPasswordShown = true;
                    password.setTransformationMethod(null);
                    password.setSelection(start);
                }
                break;

            case R.id.forgotPassword:
                Intent forgotPasswordIntent = new Intent(this, ForgotPasswordActivity.class);
                // The trimmed email is passed on so the reset screen can reuse it.
                forgotPasswordIntent.putExtra(Intent.EXTRA_TEXT, email.getText().toString().trim());
                startActivity(forgotPasswordIntent);
                break;

            case R.id.btnGoogle:
                googleSignIn();
                break;

            case R.id.tvCreateAccount:
                startActivityForResult(new Intent(LoginActivity.this, SignupActivity.class), Constants.RequestCodes.REQUEST_REGISTER);
                // The form is cleared when opening signup; any result comes back through
                // onActivityResult.
                flushData();
                break;
        }
    }

    private void googleSignIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Shows the screen density in a snackbar as well as returning it.
     */
    private float getDensity() {
        float density = getResources().getDisplayMetrics().density;
        Utils.snackBar(this, "" + density);
        return density;
    }

    private void handleCompanyParent(boolean isBulbulUser) {
        if (isBulbulUser)
            companyParent.setVisibility(View.GONE);
        else companyParent.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The signup screen's result either returns a Google account to finish through the
        // company-name step or an email to prefill.
        if (requestCode == Constants.RequestCodes.REQUEST_REGISTER) {
            if (resultCode == RESULT_OK) {
                companyParent.setVisibility(View.VISIBLE);
                // A returned account is always treated as a non-existing user here, so goToLogin
                // shows the company field rather than logging in.
                account = data.getParcelableExtra("google_signin");
                if (account != null)
                    goToLogin(account, false);
                // The email extra is read whether or not an account came back.
                String email = data.getExtras().getString(Intent.EXTRA_TEXT);
                if (email != null)
                    this.email.setText(email);
            } else if (resultCode == RESULT_CANCELED && account == null)
                companyParent.setVisibility(View.GONE);
            // The email field gets focus after either result.
            this.email.requestFocus();

        } else if (requestCode == RC_SIGN_IN) {

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Takes the result of the Google chooser; on failure only the status code is logged and
     * account keeps its previous value.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which skips
            // checkUser.
            account = completedTask.getResult(ApiException.class);

            // Signed in successfully
            String personName = account.getDisplayName();
            String personEmail = account.getEmail();
            String personId = account.getId();
            String token = account.getIdToken();

            checkUser(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Asks the server whether the Google email is registered. The progress dialog shown here is
     * dismissed on failure, when opening signup, or later in the chain.
     */
    private void checkUser(GoogleSignInAccount account) {
        ProgressDialog.show(this, getStrings(R.string.loading_text));
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("email", account.getEmail())
                .add("device_type", "1")
                .build();

        Call<BaseModel> call = RestClient.getApiInterface(this).checkIfRegistered(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel response) {
                try {
                    CheckUser user = response.toResponseModel(CheckUser.class);
                    // An unknown email goes to the signup screen with the account. flushData then
                    // clears it here, and it returns through onActivityResult.
                    if (user.getIs_email_exists() == 0) {
                        ProgressDialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                        intent.putExtra("google_signin", account);
                        startActivityForResult(intent, Constants.RequestCodes.REQUEST_REGISTER);
                        flushData();
                    } else {
                        // A known email logs in directly only if it is flagged as a Bulbul user;
                        // otherwise the company-name step follows.
                        goToLogin(account, user.getIs_bulbul_user() == 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                ProgressDialog.dismiss();
            }
        });
    }

    /**
     * Locks the email to the Google address and hides the password, since Google requests send a
     * token instead.
     */
    private void goToLogin(GoogleSignInAccount account, boolean isBulbul) {
        email.setText(account.getEmail());
        this.email.setFocusableInTouchMode(false);
        this.email.setFocusable(false);
        rlPassword.setVisibility(View.GONE);
        // A Bulbul user logs in at once and the progress dialog stays open into accessTokenLogin.
        // Other users must add a company name and press login, which runs googleSignup.
        if (isBulbul) {
            googleSignin(account);
        } else {
            ProgressDialog.dismiss();
            companyParent.setVisibility(View.VISIBLE);
            handleGoogleSigninUI(View.GONE);
        }
    }

    /**
     * Reverses goToLogin: it signs out of Google, clears account and every field, unlocks the
     * email, and shows the password and Google controls again.
     */
    private void flushData() {
        googleSignout();
        account = null;
        email.setText("");
        this.email.setFocusable(true);
        this.email.setFocusableInTouchMode(true);
        rlPassword.setVisibility(View.VISIBLE);
        password.setText("");
        companyParent.setVisibility(View.GONE);
        metCompanyName.setText("");
        handleGoogleSigninUI(View.VISIBLE);
    }

    /**
     * The "or" divider and the Google button are shown or hidden together.
     */
    private void handleGoogleSigninUI(int visibility) {
        findViewById(R.id.rlOr).setVisibility(visibility);
        btnGoogle.setVisibility(visibility);
    }

    /**
     * Google login for an existing Bulbul user; like login, its result goes on to
     * accessTokenLogin.
     */
    private void googleSignin(GoogleSignInAccount account) {
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("name", account.getDisplayName())
                .add("email", account.getEmail())
                .add("google_id", account.getId())
                .add("google_token", account.getIdToken())
                .build();
        RestClient.getApiInterface(this).googleLogin(commonParams.getMap()).enqueue(new ResponseResolver<BaseModel>(this, false, true) {
            @Override
            public void success(BaseModel response) {
                try {
                    UserData userData = response.toResponseModel(UserData.class);
                    userData.setNewSignup(false);
                    accessTokenLogin(userData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Failure drops the Google state and resets the form.
                flushData();
                ProgressDialog.dismiss();
            }
        });
    }

    /**
     * Stores the user's currency data and then calls getBoSettings, so currencies are saved before
     * moveNext runs.
     */
    private void saveCurrencies(UserData userData) {
        CommonParams commonParams = new CommonParams.Builder(this)
                .add("user_id", userData.getUserId())
                .add("role", userData.getRole())
                .add("access_token", userData.getAccessToken())
                .add("device_type", "1")
                .build();
        Call<BaseModel> call = RestClient.getApiInterface(this).getCurrencies(commonParams.getMap());
        call.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel response) {
                try {
                    CommonData.setCurrencyData(response.toResponseModel(CurrencyData.class));
                    getBoSettings(userData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // A failure here stops the chain before getBoSettings, so only the button is
                // re-enabled.
                enableLogin();
            }
        });
    }
}
