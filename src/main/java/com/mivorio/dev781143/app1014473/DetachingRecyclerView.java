/*
 * A RecyclerView that, when removed from its window, swaps in a null adapter and passes true so
 * the views the old adapter created are recycled. The three constructors only forward to the
 * matching platform ones.
 */
package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter and recycle its views once the view leaves the window
        swapAdapter(null, true);
    }
}
