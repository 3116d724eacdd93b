/*
 * Hands ViewPager2 the Fragment objects that HomeActivity adds to the public list, in list order.
 */
package com.garvira.password.saver.pro;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * HomeActivity's pages, in the order HomeActivity adds them to fragments.
 */
public final class HomePagerAdapter extends FragmentStateAdapter {

    public final List<Fragment> fragments = new ArrayList<>();

    public HomePagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance itself, not a new fragment, so position must be below
        // fragments.size().
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        // Reads the list size on every call, so fragments must be filled before the pager asks for
        // items.
        return fragments.size();
    }
}
