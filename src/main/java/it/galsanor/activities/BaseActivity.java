/*
 * Removes the window title bar for every subclass; requestWindowFeature must run before content is
 * set, which subclasses do after calling this onCreate.
 */
package it.galsanor.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import it.galsanor.utils.Utils;

public class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!Utils.isTablet(this)) {
        }
    }
}
