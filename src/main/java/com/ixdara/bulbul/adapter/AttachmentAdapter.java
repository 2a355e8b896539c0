/*
 * Lists email attachments by file name and reports a tap on a name by its position. The deal id is
 * stored when the adapter is built but isn't read by any method here.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.EmailAttachment;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.MyViewHolder> {
    private ArrayList<EmailAttachment> data;
    private FragmentActivity activity;
    private int dealId;
    private OnAttachmentClickListener listener;

    /**
     * Receives the adapter position of the tapped file name.
     */
    public interface OnAttachmentClickListener {
        void onAttachClick(int position);
    }

    public AttachmentAdapter(FragmentActivity activity, ArrayList<EmailAttachment> data, int dealId, OnAttachmentClickListener listener) {
        this.activity = activity;
        this.data = data;
        this.dealId = dealId;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attachment, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        EmailAttachment aModel = data.get(position);
        holder.tvFile.setText(aModel.getFilename());
        // Only the file-name text is clickable, not the whole row.
        holder.tvFile.setOnClickListener(view -> listener.onAttachClick(position));
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFile;

        public MyViewHolder(View v) {
            super(v);
            tvFile = (TextView) v.findViewById(R.id.tvFile);
        }
    }
}
