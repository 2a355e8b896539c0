/*
 * Lists pipelines as tappable rows in a RecyclerView and keeps a single-selection flag on the
 * Pipeline objects themselves. Tapping a row clears every other flag, sets the tapped one, and
 * then calls the listener. The rows are redrawn only when updateData is called or when the caller
 * refreshes the view, because the click handler changes the flags without notifying. getPipelines
 * exposes the live list so callers can read the flags.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.models.deal.Pipeline;
import com.ixdara.bulbul.utility.FormatterUtils;

import java.util.ArrayList;

public class PipelineAdapter extends RecyclerView.Adapter<PipelineAdapter.MyViewHolder> {

    /**
     * The empty initializer is replaced by the constructor, which stores the caller's list itself,
     * so changes the caller makes to that list show up here.
     */
    private ArrayList<Pipeline> pipelines = new ArrayList<>();
    private PipelineListener pipelineListener;


    public PipelineAdapter(ArrayList<Pipeline> pipelines, PipelineListener pipelineListener) {
        this.pipelines = pipelines;
        this.pipelineListener = pipelineListener;
    }

    public abstract static class PipelineListener {
        public abstract void onPipelineSelected(int position);
    }

    public ArrayList<Pipeline> getPipelines() {
        return pipelines;
    }

    /**
     * Copies the items into a fresh list, so later changes to the argument list do not affect the
     * adapter. It then redraws every row. Lists that getPipelines returned earlier no longer track
     * the adapter.
     */
    public void updateData(ArrayList<Pipeline> data) {
        this.pipelines = new ArrayList<>();
        pipelines.addAll(data);
        notifyDataSetChanged();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvPipeline;
        private ImageView ivEnd;
        private RelativeLayout parent;

        public MyViewHolder(View view) {
            super(view);
            tvPipeline = (TextView) view.findViewById(R.id.tvPipeline);
            ivEnd = (ImageView) view.findViewById(R.id.ivEnd);
            parent = (RelativeLayout) view.findViewById(R.id.parent);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pipeline, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final Pipeline pipeline = pipelines.get(position);
        // The title is trimmed before formatting. A null title would fail here.
        holder.tvPipeline.setText(FormatterUtils.getInstance().getName(pipeline.getTitle().trim()));

        // A selected row gets the selector background and a visible end icon. Resource 0 clears
        // the background, and INVISIBLE keeps the icon's space so the text does not shift.
        if (pipeline.isSelected()) {
            holder.parent.setBackgroundResource(R.drawable.pipeline_toolbar_back_selector);
            holder.ivEnd.setVisibility(View.VISIBLE);
        } else {
            holder.parent.setBackgroundResource(0);
            holder.ivEnd.setVisibility(View.INVISIBLE);
        }

        holder.tvPipeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single selection: clear all others before selecting this one
                if (!pipelines.get(position).isSelected()) {
                    // Clears the flags across the whole list so that at most one pipeline stays
                    // selected after the tap.
                    for (Pipeline pipeline1 : pipelines) {
                        pipeline1.setSelected(false);
                    }
                    pipelines.get(position).setSelected(true);
                }

                // Fires even when the tapped row was already selected, so the listener sees repeat
                // taps too.
                pipelineListener.onPipelineSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pipelines.size();
    }
}
