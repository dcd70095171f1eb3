/*
 * Binds a shared list of DownloadBeans to rows. The list is held by reference, so the rows show
 * whatever the owner puts in it, and updateProgress redraws a single row when its bean changes.
 * The buttons are wired once per holder in onCreateViewHolder and find their bean by the holder's
 * position at click time, so they stay right as rows are recycled or shifted. onBindViewHolder
 * only reads the bean: the name, the progress, and a switch on status that picks the status text
 * and the pause button's label or hides the button.
 */
package com.melrozo.xjzshou.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.valterix.download.DownloadBean;

import java.util.ArrayList;

/**
 * One row per DownloadBean: file name, progress bar and percentage, status text, a pause/resume
 * button and a cancel button. The buttons only hand the bean to the OnDownloadItemClickListener;
 * the rows follow the status DownloadService sets (0 progressing, 1 paused, 2 started,
 * 4 succeeded, 5 failed).
 */
public class LimitDownloadAdapter extends RecyclerView.Adapter<LimitDownloadAdapter.ViewHolder> {
    /**
     * The context is used only to inflate rows.
     */
    private Context mContext;
    private ArrayList<DownloadBean> mData;
    /**
     * This listener may stay null, and clicks are then ignored.
     */
    private OnDownloadItemClickListener onDownloadItemClickListener;

    public interface OnDownloadItemClickListener {
        void startDownload(DownloadBean bean);

        void pauseDownload(DownloadBean bean);

        void cancelDownload(DownloadBean bean);
    }

    public LimitDownloadAdapter(Context context, ArrayList<DownloadBean> data) {
        this.mContext = context;
        this.mData = data;
    }

    public void setOnDownloadItemClickListener(OnDownloadItemClickListener onDownloadItemClickListener) {
        this.onDownloadItemClickListener = onDownloadItemClickListener;
    }

    /**
     * Redraws the row of a bean the service reported on. A bean no longer listed (canceled) is
     * ignored.
     */
    public void updateProgress(DownloadBean bean) {
        // indexOf compares with the bean's equals, and a bean removed from the list gives -1.
        int position = mData.indexOf(bean);
        if (position >= 0) {
            // Only that row is rebound, through onBindViewHolder.
            notifyItemChanged(position);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ProgressBar progressBar;
        TextView progress;
        TextView status;
        Button pause;
        Button cancel;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.limit_download_name);
            progressBar = (ProgressBar) itemView.findViewById(R.id.limit_download_progress_bar);
            progress = (TextView) itemView.findViewById(R.id.limit_download_progress);
            status = (TextView) itemView.findViewById(R.id.limit_download_status);
            pause = (Button) itemView.findViewById(R.id.limit_download_pause);
            cancel = (Button) itemView.findViewById(R.id.limit_download_cancel);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_limit_download, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // The cancel label is set once here because it does not change with status.
        holder.cancel.setText(R.string.cancel);
        holder.pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, because the row may have moved
                // since it was bound; NO_POSITION means the row is being removed or has not been
                // laid out yet.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onDownloadItemClickListener != null) {
                    // The same call is made whether the button reads pause or resume.
                    onDownloadItemClickListener.pauseDownload(mData.get(position));
                }
            }
        });
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onDownloadItemClickListener != null) {
                    onDownloadItemClickListener.cancelDownload(mData.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadBean bean = mData.get(position);
        holder.name.setText(bean.getFileName());
        // The same value fills the bar and the percentage text.
        holder.progressBar.setProgress(bean.getProgress());
        holder.progress.setText(bean.getProgress() + "%");
        // Finished and failed rows keep only the cancel button, which removes them.
        holder.pause.setVisibility(View.VISIBLE);
        // The pause button was made visible again above because a recycled holder may come from a
        // finished row that hid it; each case then picks its label or hides it again.
        switch (bean.getStatus()) {
            case 1:
                holder.status.setText(R.string.download_paused);
                holder.pause.setText(R.string.download_resume);
                break;
            // Finished and failed rows keep their last pause label, but the button is hidden.
            case 4:
                holder.status.setText(R.string.DownloadCompleted);
                holder.pause.setVisibility(View.GONE);
                break;
            case 5:
                holder.status.setText(R.string.DownloadFailed);
                holder.pause.setVisibility(View.GONE);
                break;
            // Statuses 0 and 2, and any status not listed above, show as downloading with a pause
            // label.
            default:
                holder.status.setText(R.string.Downloading);
                holder.pause.setText(R.string.download_pause);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
