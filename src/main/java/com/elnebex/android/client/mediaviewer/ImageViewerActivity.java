/*
 * Shows images full screen and lets the user page through them. The list comes from the static
 * fileItems field, which must be filled before the activity starts, and the first page comes from
 * the "index" intent extra. Each page is an ImageFragment built for its item, and the toolbar
 * title follows the selected page's item title. Up navigation closes the activity.
 */
package com.elnebex.android.client.mediaviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.FileItemInfo;

import java.util.List;

public class ImageViewerActivity extends AppCompatActivity {

    public static List<FileItemInfo> fileItems;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.viewpager)
    ImageViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int initialIndex = getIntent().getIntExtra("index", 0);

        // With no list to show, the activity closes at once; the return keeps the adapter setup
        // from reading a null or empty list.
        if (fileItems == null || fileItems.size() == 0){
            finish();
            return;
        }

        setTitle(fileItems.get(initialIndex).title);

        // getItem builds a page only when the pager first needs it, and getCount reads the live
        // list size on every call.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImageFragment.newInstance(fileItems.get(position));
            }

            @Override
            public int getCount() {
                return fileItems.size();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTitle(fileItems.get(position).title);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The title for initialIndex was already set above, so the first page is titled even if no
        // page-change callback fires for it.
        viewPager.setCurrentItem(initialIndex);
        // Two pages on each side stay alive, so neighbouring images start loading before they are
        // swiped to.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
