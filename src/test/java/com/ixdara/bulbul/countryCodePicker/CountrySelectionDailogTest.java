package com.ixdara.bulbul.countryCodePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountrySelectionDailogTest {

    private RecyclerView list;
    private EditText search;

    /**
     * Types the query and returns the names of the rows shown, each bound as the list binds it.
     */
    @SuppressWarnings("unchecked")
    private List<String> search(String query) {
        search.setText(query);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            // The flag comes first, then the name.
            names.add(((TextView) row.itemView.findViewById(R.id.tvCountryName)).getText().toString()
                    .replaceFirst("^\\S*\\s+", ""));
        }
        return names;
    }

    /** A "+" before the dial code, and the pick, are the contact and profile forms' path. */
    @Test
    public void searchFindsCountriesByNameIsoCodeOrDialCode() {
        Dialog dialog = CountrySelectionDailog.getInstance(Robolectric.buildActivity(Activity.class).setup().get(), country -> { });
        dialog.show();
        list = dialog.findViewById(R.id.rvCountries);
        search = dialog.findViewById(R.id.etCountrySearch);

        assertTrue(search("").size() > 200);
        List<String> byName = search("ind");
        assertTrue(byName.contains("India") && byName.contains("Indonesia") && !byName.contains("Iceland"));
        assertEquals(List.of("India"), search("91"));
        assertTrue(search("us").contains("United States"));
    }
}
