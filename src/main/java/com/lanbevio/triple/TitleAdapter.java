/*
 * Supplies three ChatFragment pages to a pager, and tells each page its index through the
 * "page_position" argument. It also records the fragment instance the pager actually uses for each
 * position, so callers can reach that page through getFragment.
 */
package com.lanbevio.triple;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanbevio.triple.presentation.search.ChatFragment;

public class TitleAdapter extends FragmentPagerAdapter {
    private Fragment []frags;

    public TitleAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
        // Sized from getCount so indices 0 to 2 fit; each slot stays null until its page is
        // instantiated.
        frags = new Fragment[getCount()];
    }

    @Override
    public Fragment getItem(int index) {
        // Called only when the fragment manager has no fragment for this position yet.
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("page_position", index);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getCount() {
        return 3;
    }

    public ChatFragment getFragment(int index) {
        // Returns null for a page that has not been instantiated yet.
        return (ChatFragment) frags[index];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("DEBUG", "instantiateItem");
        // super may return a fragment the manager restored instead of a new one from getItem, so
        // this is the reference to keep.
        Fragment f = (Fragment) super.instantiateItem(container, position);
        frags[position] = f;
        return f;
    }
}
