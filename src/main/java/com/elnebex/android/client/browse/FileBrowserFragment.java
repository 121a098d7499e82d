/*
 * Shows one remote folder's listing in a RecyclerView, fetched from the base URL passed in through
 * newInstance's arguments. onCreate reads the name and URL back, and onCreateView binds the views,
 * wires the adapter to the files list and starts a load. The background task replaces files,
 * passes the result to the adapter and switches between the list, the progress overlay and the
 * empty text. Clicking a picture opens the image viewer, clicking another file downloads and opens
 * it, and clicking any other item goes to the optional FileBrowserListener. Long clicks on
 * anything but a device start an action mode.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.backend.jfs.tasks.GetFolderTask;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends Fragment implements FileBrowserAdapter.OnItemClickedListener {
	public static final String TAG = FileBrowserFragment.class.getSimpleName();

	private static final String BASE_URL_KEY = "BASE_URL_KEY";
	private static final String NAME_KEY = "NAME_KEY";

	@BindView(R.id.files)
	RecyclerView recyclerView;
	@BindView(R.id.empty_view)
	TextView emptyView;
	@BindView(R.id.progressOverlay)
	LinearLayout progressOverlay;

	/**
	 * Current listing; replaced wholesale when a load finishes, and scanned by openMediaViewer to
	 * build the picture list.
	 */
	private List<UploadListItem> files = new ArrayList<>();
	/**
	 * May stay null, in which case folder clicks do nothing.
	 */
	private FileBrowserListener mListener;
	private String baseUrl;
	private String name;
	private FileBrowserAdapter mAdapter;

	/**
	 * Name and URL travel in the arguments Bundle, which the framework keeps when it recreates the
	 * fragment, and onCreate reads them back from there.
	 */
	public static FileBrowserFragment newInstance(String name, String baseUrl) {
		FileBrowserFragment fragment = new FileBrowserFragment();
		Bundle args = new Bundle();
		args.putString(NAME_KEY, name);
		args.putString(BASE_URL_KEY, baseUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public FileBrowserFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			name = getArguments().getString(NAME_KEY);
			baseUrl = getArguments().getString(BASE_URL_KEY);
			Log.d(TAG, "onCreate: Base url: " + baseUrl);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filebrowser, container, false);
		ButterKnife.bind(this, view);

		setupRecyclerView();
		// Loading has to follow setupRecyclerView because the task's callback calls
		// mAdapter.updateFiles.
		loadFiles();
		return view;
	}

	private void setupRecyclerView() {
		mAdapter = new FileBrowserAdapter(getActivity(), files, this);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(mAdapter);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void setFileBrowserListener(FileBrowserListener listener) {
		this.mListener = listener;
	}

	private void loadFiles() {
		// The overlay appears only when nothing is listed yet; a reload of a non-empty list keeps
		// the old rows visible until the new ones arrive.
		if (files.size() == 0) {
			showLoading(true);
		}
		new GetFolderTask(baseUrl) {
			@Override
			protected void onPostExecute(List<UploadListItem> folderInfo) {
				files = folderInfo;
				mAdapter.updateFiles(folderInfo);
				showLoading(false);
				// showLoading(false) has just made the list visible, so an empty result needs this
				// second switch to hide it and show the empty text.
				if (folderInfo.size() == 0) {
					showEmptyView();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void reload() {
		loadFiles();
	}


	public String getBaseUrl() {
		return baseUrl;
	}

	public String getName() {
		return name;
	}

	private void showEmptyView() {
		recyclerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		progressOverlay.setVisibility(View.GONE);
	}

	private void showLoading(boolean isLoading) {
		recyclerView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		progressOverlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClicked(UploadListItem item) {
		// Any item that is not a FileItemInfo, folders and devices included, is treated as
		// something to navigate into.
		if (item instanceof FileItemInfo) {
			JottaLog.d("Clicked: " + item);
			FileItemInfo fileItemInfo = (FileItemInfo) item;
			if (fileItemInfo.type == UploadListItem.ItemType.PICTURE) {
				openMediaViewer(fileItemInfo);
			} else {
				FileBrowserUtils.downloadFile(getActivity(), fileItemInfo, true);
			}
		} else {
			if(mListener != null) {
				mListener.onFolderSelected(item);
			}
		}
	}

	@Override
	public void onItemLongClicked(UploadListItem item) {
		// Device entries get no action mode; every other item does.
		if (!(item instanceof DeviceInfo)) {
			getActivity().startActionMode(new FileBrowserActionMode(getActivity(), item, this));
		}
	}

	/**
	 * Example: with files [picA, doc, picB, picC] and currentFile picB, fileItems becomes [picA,
	 * picB, picC] and index is 1, because currentIndex only counts pictures. If no entry equals
	 * currentFile, index stays 0.
	 */
	private void openMediaViewer(FileItemInfo currentFile) {
		int index = 0;
		int currentIndex = 0;
		ArrayList<FileItemInfo> fileItems = new ArrayList<>();
		for (UploadListItem item : files) {
			if (item instanceof FileItemInfo) {
				FileItemInfo fileItemInfo = (FileItemInfo) item;
				if (fileItemInfo.type == UploadListItem.ItemType.PICTURE) {
					fileItems.add(fileItemInfo);
					if (fileItemInfo.equals(currentFile)) {
						index = currentIndex;
					}
					currentIndex++;
				}
			}
		}
		Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
		// The picture list reaches the viewer through this static field; only the start position
		// goes in the Intent, as the "index" extra.
		ImageViewerActivity.fileItems = fileItems;
		intent.putExtra("index", index);
		getActivity().startActivity(intent);
	}

	interface FileBrowserListener {
		void onFolderSelected(UploadListItem item);
	}
}
