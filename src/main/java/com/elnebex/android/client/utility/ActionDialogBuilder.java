/*
 * Builds the ordered list of actions that a dialog offers for a file or folder item, based on the
 * item's type and the third segment of its server path. geActionDialogAdapter classifies the item
 * with the path helpers and the openable type set, picks FileAction values, wraps each one with
 * the item's type and adds them to an ArrayAdapter. Callers should check hasActions first, because
 * the path helpers split serverPath without a null check.
 */
package com.elnebex.android.client.utility;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.data.UploadListItem.ItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public class ActionDialogBuilder {

	/**
	 * Item types that get an OPEN entry; FileActionWrapper reads the same set to decide the label
	 * for OPEN.
	 */
	public static final EnumSet<ItemType> openableFileTypes = EnumSet
			.of(ItemType.MUSIC, ItemType.PICTURE, ItemType.PDF, ItemType.VIDEO, ItemType.UNKNOWN);
	
	/**
	 * Third path segments, compared in lower case, under which nothing may be deleted.
	 */
	public static HashSet<String> nonDeletePaths = new HashSet<String>();
	
	static {
		nonDeletePaths.add("latest");
		nonDeletePaths.add("links");
	}

	public static boolean hasActions(final UploadListItem item) {
		return (item instanceof AbstractFileItemInfo || item instanceof FolderInfo) && item.serverPath != null;
	}

	/**
	 * Splitting a path that starts with a slash gives an empty first element, so index 3 is the
	 * third segment. For example, "/u/d/Trash/a.txt" gives "Trash", which matches in any case.
	 * Paths with fewer than three segments are never in trash.
	 */
	public static boolean isInTrash(final String path) {
		final String[] paths = path.split("/");
		return paths.length > 3 && paths[3].equalsIgnoreCase("trash");
	}
	
	/**
	 * Uses the same split as isInTrash. A path shorter than three segments, or one whose third
	 * segment is "latest" or "links" in any case, cannot be deleted.
	 */
	private static boolean isDeleteAllowed(final String path) {
		final String[] paths = path.split("/");
		return paths.length > 3 && !nonDeletePaths.contains(paths[3].toLowerCase());
	}

	private static List<FileActionWrapper> wrapActions(final List<FileAction> list, final UploadListItem item) {
		final List<FileActionWrapper> wrapped = new ArrayList<ActionDialogBuilder.FileActionWrapper>();
		for (FileAction action : list) {
			wrapped.add(new FileActionWrapper(action, item.type));
		}
		return wrapped;
	}

	/**
	 * Example: a PDF at "/u/d/docs/a.pdf" gets OPEN, DOWNLOAD, SOFT_DELETE, EMAIL, CANCEL. The
	 * same file under "/u/d/trash/" gets OPEN, DOWNLOAD, RESTORE_FROM_TRASH, HARD_DELETE, CANCEL.
	 */
	public static ArrayAdapter<FileActionWrapper> geActionDialogAdapter(final Context context, final int textViewResourceId,
			final UploadListItem item) {
		final ArrayAdapter<FileActionWrapper> actions = new ArrayAdapter<FileActionWrapper>(context, textViewResourceId);

		final boolean isFolder = item instanceof FolderInfo;
		final boolean deleteAllowed = isDeleteAllowed(item.serverPath);
		final boolean inTrash = isInTrash(item.serverPath);
		final boolean openable = openableFileTypes.contains(item.type); 

		// A folder that may not be deleted falls through to the general list below, so it gets
		// DOWNLOAD and, if its type is openable, OPEN.
		if (isFolder && deleteAllowed) {
			if (inTrash) {
				// only option is to restore or delete "folder" from trash
				addAll(actions, wrapActions(Arrays.asList(FileAction.RESTORE_FROM_TRASH, FileAction.HARD_DELETE, FileAction.CANCEL), item));
			} else {
				// only option is to (soft) delete
				addAll(actions, wrapActions(Arrays.asList(FileAction.SOFT_DELETE, FileAction.CANCEL), item));
			}
		} else {
			// valid operation for file or folder

			List<FileAction> atoms = new ArrayList<FileAction>();

			if (openable) {
				atoms.add(FileAction.OPEN);
			}
			atoms.add(FileAction.DOWNLOAD);
			
			if (inTrash) {
				atoms.add(FileAction.RESTORE_FROM_TRASH);
			}
			// Inside trash the delete is permanent; outside trash it is a soft delete.
			if (deleteAllowed) {
				atoms.add(inTrash ? FileAction.HARD_DELETE : FileAction.SOFT_DELETE);
			}
			if (!inTrash) {
				atoms.add(FileAction.EMAIL);
			}
			atoms.add(FileAction.CANCEL);

			addAll(actions, wrapActions(atoms, item));
		}
		
		return actions;
	}

	private static void addAll(ArrayAdapter<FileActionWrapper> actions, List<FileActionWrapper> wrapped) {
		for (FileActionWrapper fileActionWrapper : wrapped) {
			actions.add(fileActionWrapper);
		}
	}
	
	public static class FileActionWrapper {
		
		public FileAction action;
		public ItemType itemType;

		public FileActionWrapper(FileAction action, ItemType itemType) {
			this.action = action;
			this.itemType = itemType;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows each entry through toString, so this line sets the visible label.
			// Every other action keeps its fixed text.
			if (action.equals(FileAction.OPEN) && openableFileTypes.contains(itemType)) {
				return itemType.actionMenuString;
			}
			return action.translatedText;
		}
		
	}
	
	/**
	 * Each label is looked up once, when the enum is first loaded, and kept in translatedText.
	 */
	public static enum FileAction {
		
		OPEN(StringUtil.getString(R.string.open_with_file_menu)),
		DOWNLOAD(StringUtil.getString(R.string.store_file_menu)),
		SOFT_DELETE(StringUtil.getString(R.string.delete_soft_file_menu)),
		HARD_DELETE(StringUtil.getString(R.string.delete_hard_file_menu)),
		RESTORE_FROM_TRASH(StringUtil.getString(R.string.restore_file_menu)),
		EMAIL(StringUtil.getString(R.string.email_file_menu)),
		CANCEL(StringUtil.getString(R.string.cancel_button));
		
		public String translatedText;

		FileAction(String s) {
			translatedText = s;
		}
		
		@Override
		public String toString() {
			return translatedText;
		}		
	};
}
