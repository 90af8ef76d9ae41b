/*
 * A RecyclerView that clears its adapter each time it is detached from the window; the three
 * constructors only forward to the matching RecyclerView constructors.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Drop the adapter once detached so its views are released.
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the current item views while the null
        // adapter is swapped in.
        swapAdapter(null, true);
    }
}
