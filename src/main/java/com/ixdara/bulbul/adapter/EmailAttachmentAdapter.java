/*
 * Shows the files picked for an email as rows with a name, a readable size, a type icon and, for
 * media files, a thumbnail. The adapter works directly on the list the caller passes in, and
 * updateData swaps that list as a whole. Tapping delete removes the entry from the shared list and
 * redraws the rows, then tells the AttachmentListener which position went away. The caller
 * therefore sees a list that is already shorter.
 */
package com.ixdara.bulbul.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixdara.bulbul.R;
import com.easyfilepicker.filter.entity.AudioFile;
import com.easyfilepicker.filter.entity.BaseFile;
import com.easyfilepicker.filter.entity.ImageFile;
import com.easyfilepicker.filter.entity.NormalFile;
import com.easyfilepicker.filter.entity.VideoFile;

import java.util.ArrayList;

public class EmailAttachmentAdapter extends RecyclerView.Adapter<EmailAttachmentAdapter.ViewHolder> {
    private FragmentActivity activity;
    private ArrayList<BaseFile> data;
    private AttachmentListener listener;

    public EmailAttachmentAdapter(FragmentActivity activity, ArrayList<BaseFile> data, AttachmentListener listener) {
        this.activity = activity;
        this.data = data;
        this.listener = listener;
    }

    /**
     * Points the adapter at the given list by reference and redraws every row.
     */
    public void updateData(ArrayList<BaseFile> data) {
        this.data = new ArrayList<>();
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_email_attachment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BaseFile file = data.get(position);
        holder.tvFileName.setText(file.getName());
        holder.tvFileSize.setText(getFileSize(file.getSize()));

        // Anything that is not an audio or plain file counts as media. That covers ImageFile,
        // VideoFile and any other BaseFile subtype.
        boolean isMedia = true;

        if (file instanceof AudioFile
                || file instanceof NormalFile) {
            isMedia = false;
        }

        if (isMedia) {
            holder.rlMedia.setVisibility(View.VISIBLE);
            // Without a thumbnail, the pending Glide load is cleared and the image emptied, so a
            // recycled row doesn't keep the previous file's picture.
            if (file.getThumbnail() != null) {
                Glide.with(activity)
                        .asBitmap()
                        .load(file.getThumbnail())
                        .centerCrop()
                        .into(holder.ivThumbnail);
            } else {
                Glide.with(activity).clear(holder.ivThumbnail);
                holder.ivThumbnail.setImageDrawable(null);
            }
        } else {
            holder.rlMedia.setVisibility(View.GONE);
        }

        // An icon is set only for the four known types; any other subtype keeps whatever icon the
        // reused view already shows.
        if (file instanceof ImageFile) {
            holder.ivType.setImageResource(R.drawable.ic_image_attachment);
        } else if (file instanceof VideoFile) {
            holder.ivType.setImageResource(R.drawable.ic_video_attachment);
        } else if (file instanceof AudioFile) {
            holder.ivType.setImageResource(R.drawable.ic_email_audio);
        } else if (file instanceof NormalFile) {
            holder.ivType.setImageResource(R.drawable.ic_email_file);
        }
        // Removes the entry at the position captured when this row was bound, redraws all rows,
        // then reports that same position to the listener.
        holder.ivDelete.setOnClickListener(v -> {
            data.remove(position);
            notifyDataSetChanged();
            listener.onAttachmentDeleted(position);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivThumbnail;
        private TextView tvFileName;
        private RelativeLayout rlMedia;
        private RelativeLayout rlFile;
        private ImageView ivDelete;
        private ImageView ivType;
        private TextView tvFileSize;

        public ViewHolder(View view) {
            super(view);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            tvFileName = view.findViewById(R.id.tvFileName);
            rlMedia = view.findViewById(R.id.rlMedia);
            rlFile = view.findViewById(R.id.rlFile);
            ivDelete = view.findViewById(R.id.ivDelete);
            ivType = view.findViewById(R.id.ivType);
            rlMedia = view.findViewById(R.id.rlMedia);
            rlFile = view.findViewById(R.id.rlFile);
            tvFileSize = view.findViewById(R.id.tvFileSize);
        }
    }

    /**
     * Divides by 1024 at each step using integer division, so sizes are truncated, not rounded.
     * For example, 1536 gives "1 KB", and 5,000,000 gives 4882 KB and then "4 MB". A size of 1024
     * GB or more comes back as the bare GB count with no unit.
     */
    private String getFileSize(long size) {
        if (size < 1024) { // in bytes
            return size + " B";
        }
        size /= 1024; // in kb
        if (size < 1024) {
            return size + " KB";
        }
        size /= 1024; // in MB
        if (size < 1024) {
            return size + " MB";
        }
        size /= 1024; // in GB
        if (size < 1024) {
            return size + " GB";
        }
        return String.valueOf(size);
    }

    /**
     * Called after the file has already been removed from the adapter's list and the rows redrawn.
     */
    public interface AttachmentListener {
        void onAttachmentDeleted(int position);
    }
}
