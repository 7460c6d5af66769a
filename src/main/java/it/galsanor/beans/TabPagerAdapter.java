package it.galsanor.beans;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.galsanor.fragments.Level0Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of a Fragment Pager Adapter
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private List<TabAdapterPair> tabs;


    public TabPagerAdapter(FragmentManager fm) {
        this(fm, new ArrayList<TabAdapterPair>());
    }

    public TabPagerAdapter(FragmentManager fm, List<TabAdapterPair> tabs) {
        super(fm);
        // The list is kept by reference, not copied. Changes made to it from outside need
        // notifyDataSetChanged().
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment instance. The JSEntry is passed on only to
        // Level0Fragment subclasses.
        TabAdapterPair pair = tabs.get(position);
        Fragment fragment = null;
        try {
            fragment = pair.getFragClass().newInstance();
            if (fragment instanceof Level0Fragment) {
                ((Level0Fragment) fragment).setCategory(pair.getParams());
            }
        } catch (Exception e) {
            // Any reflection failure, including a null fragClass, ends up here and is rethrown
            // with its cause, since the pager cannot add a null fragment.
            throw new RuntimeException(e);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public String getPageTitle(int position) {
        return tabs.get(position).getTabName();
    }

    public List<TabAdapterPair> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabAdapterPair> tabs) {
        this.tabs = tabs;
        // Makes the pager read the count and the titles again for the new list.
        this.notifyDataSetChanged();
    }
}
