package com.ixdara.bulbul.countryCodePicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.countryCodePicker.model.Country;
import com.ixdara.bulbul.utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists countries with flag, name and dial code; a tap hands the country to the listener.
 */
public class CountryPickerAdapter extends RecyclerView.Adapter<CountryPickerAdapter.Holder> {

    private final List<Country> countries;
    private final List<Country> shown;
    private final OnCountrySelectedListener listener;

    public CountryPickerAdapter(List<Country> countries, OnCountrySelectedListener listener) {
        this.countries = countries;
        this.shown = new ArrayList<>(countries);
        this.listener = listener;
    }

    /**
     * Keeps the countries whose name contains the query, whose ISO code is the query, or whose
     * dial code starts with it ("91" and "+91" both find India). A blank query shows all.
     */
    public void filter(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        String digits = q.startsWith("+") ? q.substring(1) : q;
        shown.clear();
        for (Country country : countries) {
            if (country.getName().toLowerCase(Locale.ROOT).contains(q)
                    || country.getCountryShortCode().equalsIgnoreCase(q)
                    || (!digits.isEmpty() && country.getCountryCode().substring(1).startsWith(digits))) {
                shown.add(country);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ccp_item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Country country = shown.get(position);
        holder.tvName.setText(Utils.getFlag(country.getCountryShortCode()) + "  " + country.getName());
        holder.tvDialCode.setText(country.getCountryCode());
        holder.itemView.setOnClickListener(v -> listener.onCountrySelected(country));
    }

    static class Holder extends RecyclerView.ViewHolder {
        private final TextView tvName, tvDialCode;

        Holder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvCountryName);
            tvDialCode = view.findViewById(R.id.tvCountryDialCode);
        }
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(Country country);
    }
}
