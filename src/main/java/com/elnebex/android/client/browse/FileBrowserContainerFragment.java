/*
 * Hosts a stack of folder pages in a ViewPager. Opening a folder appends a FileBrowserFragment
 * page and scrolls to it; paging back removes the last page shortly afterwards, and Back steps one
 * page left. baseUrl tracks the page on screen, so child folder URLs are built from it.
 * newInstance stores name and URL as arguments, onCreate reads them, and onCreateView builds the
 * pager with the first page.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.elnebex.android.client.R;
import com.elnebex.android.client.data.SharedFolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.main.MainActivity;

public class FileBrowserContainerFragment extends Fragment implements FileBrowserFragment.FileBrowserListener, MainActivity.BackPressedHandler {
    private static final String NAME_KEY = "NAME_KEY";
    private static final String BASE_URL_KEY = "BASE_URL_KEY";
    private static final String TAG = FileBrowserContainerFragment.class.getSimpleName();

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    private String name;
    private String baseUrl;

    /**
     * Position of the last selected page; a smaller new position marks backward navigation.
     */
    private int currentIndex = 0;
    private FileBrowserPagerAdapter pagerAdapter;

    /**
     * Passing values through arguments lets the framework restore them when it recreates the
     * fragment.
     */
    public static FileBrowserContainerFragment newInstance(String name, String baseUrl) {
        FileBrowserContainerFragment fragment = new FileBrowserContainerFragment();

        Bundle args = new Bundle();
        args.putString(NAME_KEY, name);
        args.putString(BASE_URL_KEY, baseUrl);
        fragment.setArguments(args);

        return fragment;
    }

    public FileBrowserContainerFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            name = getArguments().getString(NAME_KEY);
            baseUrl = getArguments().getString(BASE_URL_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser_container, container, false);
        ButterKnife.bind(this, view);

        // The activity title follows the folder shown, starting with the root name.
        getActivity().setTitle(name);

        setupViewPager();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupViewPager() {
        // The child fragment manager is used because the pages are nested inside this fragment.
        pagerAdapter = new FileBrowserPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                JottaLog.d("Page selected: " + position);

                // One removal is posted per backward page change, 300 ms later on the main looper;
                // the isAdded check skips it if this fragment has left its activity meanwhile.
                if (position < currentIndex) {
                    // Remove the last page after a short delay
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && pagerAdapter != null) {
                                pagerAdapter.removeLastFragment();
                            }
                        }
                    }, 300);
                }

                currentIndex = position;
                // The next folder selection builds its URL from this page's base URL.
                baseUrl = pagerAdapter.getBaseUrl(position);

                getActivity().setTitle(pagerAdapter.getName(position));
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
        });

        // Add initial folder to viewPager
        addFragment(FileBrowserFragment.newInstance(name, baseUrl));
    }

    private void addFragment(FileBrowserFragment fileBrowserFragment) {
        // Registering this fragment lets folder taps on the new page reach onFolderSelected.
        fileBrowserFragment.setFileBrowserListener(this);

        pagerAdapter.addFragment(fileBrowserFragment);
        pagerAdapter.notifyDataSetChanged();

        // Scrolling to the new last page fires onPageSelected when the position changes, which
        // updates currentIndex, baseUrl and the title.
        viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
    }

    @Override
    public void onFolderSelected(UploadListItem uploadItem) {
        String baseUrl2;

        // A shared folder with a known real path is opened at that path rather than one built from
        // the current URL.
        if (uploadItem instanceof SharedFolderInfo && ((SharedFolderInfo)uploadItem).sharedFolderRealPath != null) {
            SharedFolderInfo sharedFolderInfo = (SharedFolderInfo) uploadItem;
            baseUrl2 = sharedFolderInfo.sharedFolderRealPath;
        } else {
            // Drops any query string and appends the title unencoded: base "a/b?mode=list" and
            // title "Docs" give "a/b/Docs".
            baseUrl2 = baseUrl.split("\\?")[0] + "/" + uploadItem.title;
        }

        // Records the opened URL in Crashlytics logs for later crash reports.
        Crashlytics.log(Log.INFO, TAG, "onFolderSelected: " + baseUrl2);
        addFragment(FileBrowserFragment.newInstance(uploadItem.title, baseUrl2));
    }

    @Override
    public boolean onBackPressed() {
        // Consumes Back while a page lies to the left; the page change then removes the page that
        // was left. At the first page it returns false so the activity handles Back.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1, true);
            return true;
        } else {
            return false;
        }
    }
}
