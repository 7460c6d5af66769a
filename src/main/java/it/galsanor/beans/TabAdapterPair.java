/*
 * Pairs a tab title, a Fragment class and a JSEntry. The no-argument constructor leaves all three
 * null.
 */
package it.galsanor.beans;

import android.support.v4.app.Fragment;

/**
 * Bean Class which is used as a wrapper around the JS object and his belonging Fragment
 */
public class TabAdapterPair {

    private String tabName;
    /**
     * TabPagerAdapter calls newInstance on this class, so it needs an accessible no-argument
     * constructor and must not be null.
     */
    private Class<? extends Fragment> fragClass;
    /**
     * TabPagerAdapter passes this to setCategory only when the new fragment is a Level0Fragment.
     */
    private JSEntry params;

    public TabAdapterPair() {

    }

    public TabAdapterPair(String tabName, Class<? extends Fragment> fragClass, JSEntry params) {
        this.tabName = tabName;
        this.fragClass = fragClass;
        this.params = params;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public Class<? extends Fragment> getFragClass() {
        return fragClass;
    }

    public void setFragClass(Class<? extends Fragment> fragClass) {
        this.fragClass = fragClass;
    }

    public JSEntry getParams() {
        return params;
    }

    public void setParams(JSEntry params) {
        this.params = params;
    }
}
