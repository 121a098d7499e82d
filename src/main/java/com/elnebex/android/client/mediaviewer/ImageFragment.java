/*
 * Shows one image file in a pager page. The file item arrives in the argument bundle and is read
 * back in onCreate. onCreateView then loads the item's picture with Picasso into a zoomable
 * PhotoView. While it loads, only the loading layout is visible; the Picasso callback then shows
 * the image or replaces both views with an error text. Views are bound by ButterKnife in
 * onCreateView, so the visibility helpers must not run before it.
 */
package com.elnebex.android.client.mediaviewer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.utility.PicassoHelper;
import com.elnebex.android.client.utility.Utility;
import com.squareup.picasso.Callback;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {

    private FileItemInfo fileItem;

    @BindView(R.id.backgroundImage)
    PhotoView photoView;

    @BindView(R.id.loading)
    LinearLayout loadingView;

    @BindView(R.id.error_message)
    TextView errorMessage;

    /**
     * The item is stored under the "fileItem" key, which onCreate reads back. Passing it through
     * arguments rather than a constructor lets it survive the fragment being recreated.
     */
    public static ImageFragment newInstance(FileItemInfo fileItem) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("fileItem", fileItem);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileItem = getArguments().getParcelable("fileItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        ButterKnife.bind(this, view);

        // A missing argument leaves fileItem null, and the error text is shown instead of starting
        // a load.
        if (fileItem == null) {
            showError();
        } else {
            // The attacher adds zoom and pan gestures. It is kept so update() can recompute its
            // matrix once the bitmap has arrived and the image size is known.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);

            setLoading(true);
            // The request URL is the helper's URL for the local path with a fixed query suffix
            // appended.
            PicassoHelper.getPicasso().load(Utility.imageUrl(fileItem.localPath) + "?mode=thumb&ts=WXL")
                    .into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            setLoading(false);
                            attacher.update();
                        }

                        @Override
                        public void onError() {
                            showError();
                        }
                    });
        }

        return view;
    }

    /**
     * Switches between the image and the loading layout only; the error text is left as it is.
     */
    private void setLoading(boolean loading) {
        photoView.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError() {
        photoView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText("Error loading image :(");
    }
}
