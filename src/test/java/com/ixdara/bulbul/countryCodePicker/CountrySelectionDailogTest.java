package com.ixdara.bulbul.countryCodePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.countryCodePicker.dialog.CountrySelectionDailog;
import com.ixdara.bulbul.countryCodePicker.model.Country;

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
     * Types the query and returns the rows shown, each bound as the list binds it.
     */
    @SuppressWarnings("unchecked")
    private List<RecyclerView.ViewHolder> search(String query) {
        search.setText(query);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    private static List<String> names(List<RecyclerView.ViewHolder> rows) {
        List<String> names = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows) {
            // The flag comes first, then the name.
            names.add(((TextView) row.itemView.findViewById(R.id.tvCountryName)).getText().toString()
                    .replaceFirst("^\\S*\\s+", ""));
        }
        return names;
    }

    @Test
    public void searchFindsCountriesByNameIsoAndDialCodeAndReturnsThePick() {
        List<Country> picked = new ArrayList<>();
        Dialog dialog = CountrySelectionDailog.getInstance(
                Robolectric.buildActivity(Activity.class).setup().get(), picked::add);
        dialog.show();
        list = dialog.findViewById(R.id.rvCountries);
        search = dialog.findViewById(R.id.etCountrySearch);

        assertTrue(search("").size() > 200);
        List<String> byName = names(search("ind"));
        assertTrue(byName.contains("India") && byName.contains("Indonesia") && !byName.contains("Iceland"));
        assertEquals(List.of("India"), names(search("91")));
        assertTrue(names(search("us")).contains("United States"));

        List<RecyclerView.ViewHolder> rows = search("+91");
        assertEquals("+91", ((TextView) rows.get(0).itemView.findViewById(R.id.tvCountryDialCode)).getText().toString());
        rows.get(0).itemView.performClick();
        assertEquals("IN", picked.get(0).getCountryShortCode());
        assertEquals("+91", picked.get(0).getCountryCode());

        CountrySelectionDailog.dismissDialog();
        assertFalse(dialog.isShowing());
    }
}
