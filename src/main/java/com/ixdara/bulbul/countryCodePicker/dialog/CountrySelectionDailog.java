package com.ixdara.bulbul.countryCodePicker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.countryCodePicker.adapter.CountryPickerAdapter;
import com.ixdara.bulbul.countryCodePicker.model.Country;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The country picker: a searchable list of the countries in assets/countries.csv (one
 * "ISO,+dial code,name" line each). The pick goes to the listener, which closes the dialog with
 * dismissDialog().
 */
public class CountrySelectionDailog {

    private static Dialog dialog;
    private static List<Country> countries;

    public static Dialog getInstance(Context context, CountryPickerAdapter.OnCountrySelectedListener listener) {
        dismissDialog();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ccp_dialog_country);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        CountryPickerAdapter adapter = new CountryPickerAdapter(getCountries(context), listener);
        RecyclerView rvCountries = dialog.findViewById(R.id.rvCountries);
        rvCountries.setLayoutManager(new LinearLayoutManager(context));
        rvCountries.setAdapter(adapter);

        EditText etSearch = dialog.findViewById(R.id.etCountrySearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return dialog;
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private static List<Country> getCountries(Context context) {
        if (countries == null) {
            List<Country> list = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("countries.csv"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(",", 3);
                    if (parts.length == 3) {
                        list.add(new Country(parts[0], parts[1], parts[2]));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            countries = list;
        }
        return countries;
    }
}
