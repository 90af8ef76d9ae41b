/*
 * TextView that always reports itself focused and passes on only focus gains, never losses.
 * Focus-dependent TextView behaviour, such as marquee scrolling, therefore keeps running after the
 * view or its window loses focus.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() {
	    // Returns true whatever the real focus state is.
	    return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	    // Focus losses are dropped, so the text view never handles a loss of focus.
	    if(focused)
	        super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus losses are dropped for the same reason.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
