/*
 * Shows a list of Tag objects in a RecyclerView, with one item_tag row per tag that displays its
 * name in tvName. The adapter keeps the list passed to its constructor by reference, so the row
 * count follows that list's size.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.Tag;

import java.util.ArrayList;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.MyViewHolder> {

    private ArrayList<Tag> tags;


    public abstract static class DealListener {

        public abstract void onDealSelected(int position);
    }

    public TagsAdapter(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_tag, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The position indexes straight into the held list, so the list must not shrink without
        // notifying the adapter.
        Tag data = tags.get(position);
        holder.tvName.setText(data.getTagName());
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once when the holder is created, so binding only has to set the text.
         */
        TextView tvName;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }
}
