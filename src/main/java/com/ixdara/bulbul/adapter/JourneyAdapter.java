/*
 * Shows journeys as radio buttons with at most one selected. Tapping the selected journey clears
 * it and leaves none selected; tapping another clears all and selects that one. After the change
 * every row is rebound and the listener receives the position.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.journeyTemplate.Journey;

import java.util.ArrayList;

public class JourneyAdapter extends RecyclerView.Adapter<JourneyAdapter.Holder> {

    private ArrayList<Journey> data;
    private Context context;
    private AdapterCallback listener;

    public JourneyAdapter(Context ctx,ArrayList<Journey> data, AdapterCallback listener) {
        this.context = ctx;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_journey, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Journey item = data.get(position);
        holder.rbItem.setText(item.getName());
        // Checked state is always copied from the model, both because rows are recycled and
        // because the rebind after a click overrides whatever the tap did to the button.
        if (item.isSelected()) {
            holder.rbItem.setChecked(true);
        } else {
            holder.rbItem.setChecked(false);
        }
        holder.rbItem.setOnClickListener(v -> {
            if (data.get(position).isSelected()) {
                data.get(position).setSelected(false);
            } else {
                resetAll();
                data.get(position).setSelected(true);
            }
            // Rebinding happens before the callback, so the listener already sees the new selected
            // flags.
            notifyDataSetChanged();
            listener.onItemClick(position);
        });
    }

    /**
     * Clears every selected flag so that only the row selected next stays on.
     */
    private void resetAll() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setSelected(false);
        }
    }

    class Holder extends RecyclerView.ViewHolder {
        private AppCompatRadioButton rbItem;

        public Holder(View view) {
            super(view);
            rbItem = (AppCompatRadioButton) view.findViewById(R.id.rbItem);
        }
    }


    public interface AdapterCallback {
        void onItemClick(int position);
    }
}
