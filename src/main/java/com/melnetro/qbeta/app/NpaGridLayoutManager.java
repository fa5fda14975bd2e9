/*
 * A GridLayoutManager that only reports that it does not support predictive item animations; all
 * constructors pass straight through to the parent.
 */
package com.melnetro.qbeta.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class NpaGridLayoutManager extends GridLayoutManager {

    public NpaGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NpaGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Returns whether predictive animations should be enabled for this GridLayoutManager instance.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the pre-layout pass that predictive animations
        // depend on.
        return false;
    }
}
