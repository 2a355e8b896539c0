// Part of the stand-in for the Hippo support chat SDK (see HippoConfig): the conversations screen,
// built in code. It says that the support chat service isn't available in this build.
package com.hippo;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.TextView;

public class ConversationsActivity extends Activity {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_USER = "user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        String user = getIntent().getStringExtra(EXTRA_USER);
        TextView text = new TextView(this);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        text.setPadding(padding, padding, padding, padding);
        text.setText("The support chat service isn't available in this build."
                + (user == null ? "" : "\nSigned in to support as " + user + "."));
        setContentView(text);
    }
}
