/*
 * Lists journey templates as radio buttons that work as a single-choice list which can also be
 * cleared. Clicking the selected item deselects it. Clicking any other item first clears every
 * template's flag and then selects that item, so at most one template stays selected. After each
 * change the whole list rebinds and the callback receives the clicked position.
 */
package com.ixdara.bulbul.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.journeyTemplate.Template;

import java.util.ArrayList;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.Holder> {

    private Context context;
    private ArrayList<Template> data;
    private AdapterCallback listener;

    public TemplateAdapter(Context context, ArrayList<Template> data, AdapterCallback listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_journey, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Template data1 = data.get(position);
        holder.rbItem.setText(data1.getName());
        // Both checked states are set explicitly, because a recycled holder would otherwise keep
        // the previous row's check.
        if (data1.isSelected())
            holder.rbItem.setChecked(true);
        else
            holder.rbItem.setChecked(false);

        holder.rbItem.setOnClickListener(view -> {
            if (data.get(position).isSelected())
                data.get(position).setSelected(false);
            else {
                resetAll();
                data.get(position).setSelected(true);
            }
            // The whole list must rebind because resetAll may have cleared the flag on a row other
            // than the one clicked.
            notifyDataSetChanged();
            // Called after the state has changed, so the listener sees the new selection. For
            // example, clicking position 2 while position 0 is selected leaves only position 2
            // selected before the listener runs.
            listener.onItemClick(position);
        });
    }

    private void resetAll() {
        for (int i = 0; i < data.size(); i++)
            data.get(i).setSelected(false);
    }

    class Holder extends RecyclerView.ViewHolder {

        private AppCompatRadioButton rbItem;

        public Holder(@NonNull View itemView) {
            super(itemView);
            rbItem = itemView.findViewById(R.id.rbItem);
        }
    }

    public interface AdapterCallback {
        void onItemClick(int pos);
    }
}
