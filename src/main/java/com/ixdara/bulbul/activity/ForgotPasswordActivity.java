/*
 * Requests a password-recovery mail for an email address, then switches the same screen into a
 * sent state. The first tap on btnAction validates the email and calls forgotPassword. After
 * success the email card is hidden, so later taps on btnAction go back instead, and tvResend
 * repeats the request with the remembered address.
 */
package com.ixdara.bulbul.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.BaseModel;
import com.ixdara.bulbul.plugin.MaterialEditText;
import com.ixdara.bulbul.retrofit2.APIError;
import com.ixdara.bulbul.retrofit2.CommonParams;
import com.ixdara.bulbul.retrofit2.ResponseResolver;
import com.ixdara.bulbul.retrofit2.RestClient;
import com.ixdara.bulbul.utility.Utils;
import com.ixdara.bulbul.utility.ValidateClass;

import retrofit2.Call;

public class ForgotPasswordActivity extends BaseActivity {

    private ImageView ivBack;
    private MaterialEditText metEmail;
    private CardView cvEmail;
    private Button btnAction;
    private ImageView ivIcon;
    private TextView tvHeading, tvResend;
    private LinearLayout resendParent;
    /**
     * Set only after a successful request, and tvResend sends to this value.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initViews();
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivBack:
                        onBackPressed();
                        break;
                    case R.id.btnAction:
                        // The email card's visibility tells which state the screen is in: visible
                        // before a mail is sent, hidden afterwards.
                        if (cvEmail.getVisibility() == View.VISIBLE) {
                            // Stops here when validation fails; checkEmail is given the message to
                            // show for an invalid address.
                            if (!new ValidateClass(ForgotPasswordActivity.this).checkEmail(metEmail, getString(R.string.email_field_invalid))) {
                                return;
                            }
                            forgotPassword(metEmail.getText().toString().trim(), false);
                        } else {
                            onBackPressed();
                        }
                        break;
                    case R.id.tvResend:
                        forgotPassword(email, true);
                        break;
                }
            }
        }, ivBack, btnAction, tvResend);
    }

    /**
     * Sends the email with device type 1, and ResponseResolver is told to show the loader. On
     * success the layout switches to the sent state and the address is shown in bold through
     * Html.fromHtml. isResend only adds the success snackbar, because the layout has already
     * switched by then.
     */
    private void forgotPassword(String emailId, boolean isResend) {
        Call<BaseModel> apiForgotPassword = RestClient.getApiInterface(this).forgotPassword(new CommonParams.Builder(this)
                .add("email", emailId).add("device_type", "1").build().getMap());
        apiForgotPassword.enqueue(new ResponseResolver<BaseModel>(this, true, true) {
            @Override
            public void success(BaseModel baseModel) {
                email = emailId;
                ivIcon.setImageResource(R.drawable.ic_postcard);
                tvHeading.setText(getStrings(R.string.mail_sent));
                cvEmail.setVisibility(View.GONE);
                btnAction.setText(getStrings(R.string.go_to_login));
                findViewById(R.id.tvSubHeading).setVisibility(View.GONE);
                resendParent.setVisibility(View.VISIBLE);
                // The address is wrapped in bold tags and followed by two line breaks before the
                // reset instruction.
                String info = getStrings(R.string.sent_pwd_recovery_mail_to) + " <b>" + email + "</b><br/><br/>" + getStrings(R.string.open_it_reset_pwd);
                ((TextView) findViewById(R.id.tvInfo)).setText(Html.fromHtml(info));
                findViewById(R.id.tvInfo).setVisibility(View.VISIBLE);
                if (isResend) {
                    Utils.snackbarSuccess(ForgotPasswordActivity.this, getStrings(R.string.success_msg_sent));
                }
            }

            // Nothing changes on failure, so the screen keeps its current state.
            @Override
            public void failure(APIError error) {
            }
        });
    }


    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        metEmail = (MaterialEditText) findViewById(R.id.metEmail);
        btnAction = (Button) findViewById(R.id.btnAction);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        tvHeading = (TextView) findViewById(R.id.tvHeading);
        tvResend = (TextView) findViewById(R.id.tvResend);
        resendParent = (LinearLayout) findViewById(R.id.resendParent);
        cvEmail = (CardView) findViewById(R.id.cvEmail);
        // A caller can prefill the field by passing the address as EXTRA_TEXT.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            metEmail.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
