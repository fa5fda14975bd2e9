/*
 * A GridView that measures its height against a huge AT_MOST limit, so it reports the full height
 * of every row and can sit inside a scrolling parent.
 */
package com.melnetro.qbeta.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class FlatGridView extends GridView {

    public FlatGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlatGridView(Context context) {
        super(context);
    }


    public FlatGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Let the grid take as much height as it needs so all rows are shown
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
