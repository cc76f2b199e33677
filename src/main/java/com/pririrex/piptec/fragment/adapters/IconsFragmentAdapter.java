/*
 * Supplies IconsGrid pages to a fragment pager, one page per title. The titles come from the icon
 * pack titles array with an "all" entry inserted at position 1. Each page position maps to the
 * group id that its grid shows.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pririrex.piptec.R;
import com.pririrex.piptec.fragment.IconsGrid;

public class IconsFragmentAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final String[] titles;

    public IconsFragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;

        // For the array {A, B, C}, the titles become {A, all, B, C}, so there are four pages; the
        // array needs at least one element, or titles[0] throws.
        final String[] titles = context.getResources().getStringArray(R.array.icon_packs_titles);
        this.titles = new String[titles.length + 1];
        this.titles[0] = titles[0];
        this.titles[1] = context.getString(R.string.all);
        System.arraycopy(titles, 1, this.titles, 2, titles.length - 1);
    }

    @Override
    public Fragment getItem(int position) {
        int groupId;
        switch (position) {
            case 0:
                groupId = 0;
                break;
            case 1:
                groupId = -1;
                break;
            default:
                // Position 0 gives group 0 and position 1 gives -1 for the "all" page; position 3,
                // for example, gives group 2, which matches C's index in the source array.
                groupId = position - 1;
        }
        return new IconsGrid().setGroupId(groupId);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
