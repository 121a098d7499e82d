/*
 * Serves as the contextual action bar for one long-pressed browser item. It picks the trash, file
 * or folder menu from the item's state and sends the chosen action to the delete dialog or
 * FileBrowserUtils. Each handled action closes the mode.
 */
package com.elnebex.android.client.browse;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;

/**
 * Handling for action mode for longClick on listview
 */
public class FileBrowserActionMode implements ActionMode.Callback {

    private Activity context;
    private FileBrowserFragment fileBrowser;

    private UploadListItem uploadItem;

    public FileBrowserActionMode(Activity context, UploadListItem uploadItem, FileBrowserFragment fileBrowser) {
        this.context = context;
        this.uploadItem = uploadItem;
        this.fileBrowser = fileBrowser;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(uploadItem.title);

        MenuInflater inflater = mode.getMenuInflater();

        // The trash check comes first, so a trashed file gets the trash menu, not the file menu.
        if (uploadItem.isInTrash()) {
            inflater.inflate(R.menu.action_mode_trash, menu);
        } else if (uploadItem instanceof AbstractFileItemInfo) {
            inflater.inflate(R.menu.action_mode_file, menu);
        } else {
            inflater.inflate(R.menu.action_mode_folder, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        // Both delete ids open the same confirmation dialog; whether the item was removed or moved
        // to trash is reported from the server result there.
        case R.id.action_delete:
        case R.id.action_delete_permanently:
            new FileBrowserDeleteDialog(context, uploadItem, fileBrowser);

            mode.finish();
            return true;

        case R.id.action_download:
            // The cast throws ClassCastException unless the item is an AbstractFileItemInfo, the
            // only kind given the file menu.
            FileBrowserUtils.downloadFileOnly(context, (AbstractFileItemInfo) uploadItem);

            mode.finish();
            return true;

        case R.id.action_restore:
            FileBrowserUtils.restoreFromTrash(context, uploadItem, fileBrowser);

            mode.finish();
            return true;

        case R.id.action_share_link:
            FileBrowserUtils.makeShareLinkFromFile(context, (AbstractFileItemInfo) uploadItem);

            mode.finish();
            return true;

        default:
            // Unhandled ids return false so other handlers may process them.
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
