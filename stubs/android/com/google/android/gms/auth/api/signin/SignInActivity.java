// Part of the stand-in for Google Sign-In (see GoogleSignIn): the account picker, built in code.
// The user types the account's email, and optionally a name, and confirms; back cancels. Without
// a name, the part of the email before '@' is the display name.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {

    static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with Google");
        EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText name = new EditText(this);
        name.setHint("Name (optional)");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            int at = address.indexOf('@');
            if (at < 1 || at == address.length() - 1) {
                email.setError("Type the account's email");
                return;
            }
            String displayName = name.getText().toString().trim();
            GoogleSignInAccount account = new GoogleSignInAccount(address,
                    displayName.isEmpty() ? address.substring(0, at) : displayName);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(email);
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);
    }
}
