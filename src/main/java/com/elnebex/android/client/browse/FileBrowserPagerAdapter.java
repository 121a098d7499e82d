/*
 * Backs a pager with an ordered list of FileBrowserFragments that grows at the end and shrinks
 * from the end. addFragment appends without notifying, so the caller has to call
 * notifyDataSetChanged afterwards, while removeLastFragment removes and notifies by itself.
 * getItemPosition reports POSITION_NONE for fragments no longer in the list, so the pager drops
 * their pages after a removal.
 */
package com.elnebex.android.client.browse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elnebex.android.client.logging.JottaLog;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserPagerAdapter extends FragmentStatePagerAdapter {

    private List<FileBrowserFragment> fragments = new ArrayList<>();

    public FileBrowserPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        JottaLog.d("getItem: " + position);
        return fragments.get(position);
    }

    public void addFragment(FileBrowserFragment fragment) {
        fragments.add(fragment);
    }

    public void removeLastFragment() {
        // An empty list is left alone and no change is signalled.
        if(fragments.size() > 0) {
            fragments.remove(fragments.size() - 1);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        if(fragments.contains(object)) {
            return super.getItemPosition(object);
        } else {
            return POSITION_NONE;
        }
    }

    /**
     * Both getters throw IndexOutOfBoundsException for a position outside 0 to getCount()-1.
     */
    public String getBaseUrl(int position) {
        return fragments.get(position).getBaseUrl();
    }

    public String getName(int position) {
        return fragments.get(position).getName();
    }
}
