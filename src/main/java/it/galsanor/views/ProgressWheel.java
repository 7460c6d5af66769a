package it.galsanor.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The spinning wheel of the sync screen: materialish-progress's wheel, started by startSpinning.
 */
public class ProgressWheel extends com.pnikosis.materialishprogress.ProgressWheel {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startSpinning() {
        spin();
    }
}
