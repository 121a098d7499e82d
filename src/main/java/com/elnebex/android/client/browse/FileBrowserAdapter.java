/*
 * Feeds the file browser's RecyclerView from a list of UploadListItem. Each row shows an icon or
 * picture thumbnail and a title; file entries also show a friendly modified date and a size.
 * Clicks and long clicks are forwarded to the listener with the item bound to that row.
 * updateFiles swaps in a new list and redraws every row.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.utility.DateUtilities;
import com.elnebex.android.client.utility.FileUtils;
import com.elnebex.android.client.utility.PicassoHelper;
import com.elnebex.android.client.utility.Utility;

import java.util.List;

/**
 * FileBrowserAdapter.java
 * <p/>
 * Adapter for listing files in filebrowser
 */
public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.ViewHolder> {
    private Context context;
    /**
     * Holds the list reference as given, with no copy; changes made to it elsewhere appear on the
     * next redraw.
     */
    private List<UploadListItem> mValues;
    /**
     * May be null, in which case clicks are ignored and long clicks are not consumed.
     */
    private final OnItemClickedListener mListener;

    public interface OnItemClickedListener {
        void onItemClicked(UploadListItem uploadItem);

        void onItemLongClicked(UploadListItem uploadItem);
    }

    public FileBrowserAdapter(Context context, List<UploadListItem> items, OnItemClickedListener listener) {
        this.context = context;
        mValues = items;
        mListener = listener;
    }

    public void updateFiles(List<UploadListItem> files) {
        this.mValues = files;
        // Redraws all rows because the whole list is replaced without comparing items.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attach lets RecyclerView add the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The item is captured so each listener reports what this holder shows now; listeners are
        // set again on every bind because holders are reused for other positions.
        final UploadListItem itemInfo = mValues.get(position);

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClicked(itemInfo);
                }
            }
        });

        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click only when a listener exists lets the default handling
                // run otherwise.
                if (mListener != null) {
                    mListener.onItemLongClicked(itemInfo);
                    return true;
                }
                return false;
            }
        });

        AbstractFileItemInfo fileInfo = null;
        if (itemInfo instanceof AbstractFileItemInfo)
            fileInfo = (AbstractFileItemInfo) itemInfo;

        // Only FileItemInfo pictures load a remote thumbnail, built from localPath plus a
        // thumbnail query and showing a placeholder until loaded; every other item gets its static
        // icon.
        if (fileInfo instanceof FileItemInfo && itemInfo.type.equals(UploadListItem.ItemType.PICTURE)) {
            FileItemInfo f = (FileItemInfo) itemInfo;
            String url = Utility.imageUrl(f.localPath);
            PicassoHelper.getPicasso().load(url + "?mode=thumb&ts=IOS2").placeholder(R.drawable.picture).into(holder.imageView);
        } else {
            holder.imageView.setImageResource(itemInfo.getImageResourceId());
        }

        holder.title.setText(itemInfo.title);

        holder.description.setText(itemInfo.description);

        // Folder, shared folder, device, mount point and back-to-parent rows hide size and
        // description. Both branches set visibility because a reused holder may carry the other
        // state.
        if (itemInfo.type.equals(UploadListItem.ItemType.FOLDER) || itemInfo.type.equals(UploadListItem.ItemType.SHARED_FOLDER) ||
                itemInfo.type.equals(UploadListItem.ItemType.DEVICE) || itemInfo.type.equals(UploadListItem.ItemType.MOUNTPOINT) || itemInfo.type.equals(UploadListItem.ItemType.BROWSE_BACK_TO_PARENT_BUTTON)) {
            holder.fileSize.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
        } else {
            if (fileInfo != null) {
                // For file items the friendly modified date replaces the description set above;
                // other items keep their own description.
                holder.description.setText(DateUtilities.getFriendlyDate(context, fileInfo.modifiedDate));
                holder.fileSize.setText(FileUtils.getHumanReadableSize(fileInfo.fileSize));
            }
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * ButterKnife.bind in the constructor fills these package-private fields through
     * FileBrowserAdapter$ViewHolder$$ViewBinder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.row_view)
        View contentView;

        @BindView(R.id.row_title)
        TextView title;

        @BindView(R.id.row_description)
        TextView description;

        @BindView(R.id.row_size)
        TextView fileSize;

        @BindView(R.id.row_icon)
        ImageView imageView;


        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
