// Part of the stand-in for the Google Places SDK (see api.Places): the autocomplete screen, built
// in code. The user types the place into the field and confirms; the typed name is returned as
// the place. Back cancels.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Search a place");
        EditText place = new EditText(this);
        place.setHint("Place or address");
        place.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(v -> {
            String name = place.getText().toString().trim();
            if (name.isEmpty()) {
                place.setError("Type a place");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE_NAME, name));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(place);
        layout.addView(select);
        setContentView(layout);
    }
}
