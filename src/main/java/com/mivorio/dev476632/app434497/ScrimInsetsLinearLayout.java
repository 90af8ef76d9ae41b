/*
 * LinearLayout that records the system window insets passed to fitSystemWindows. After its
 * children draw, it paints a scrim drawable, taken from its styled attributes, over the four inset
 * bands at the edges.
 */
package com.mivorio.dev476632.app434497;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Null until the first fitSystemWindows call, and draw paints no scrim before then.
	 */
	private Rect insets;
	private Drawable contentScrim;
	/**
	 * Reused on every draw to avoid allocating a Rect per frame.
	 */
	private Rect scrimRect = new Rect();
	private OnInsetsCallback insetsCallback;
	
	public interface OnInsetsCallback {
	}
	
	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		initScrim(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScrim(context, attrs, defStyleAttr);
	}

	/**
	 * Uses the ScrimInsetsFrameLayout styleable, reading its drawable at index 0, then recycles
	 * the TypedArray.
	 */
	private void initScrim(Context context, AttributeSet attrs, int defStyleAttr) {
		final TypedArray a = context.obtainStyledAttributes(
				attrs, 
				R.styleable.ScrimInsetsFrameLayout, 
				defStyleAttr, 
				0);
		if(a == null) {
			return;
		}
		contentScrim = a.getDrawable(0);
		a.recycle();
		// Drawing starts disabled; fitSystemWindows enables it once insets arrive, provided a
		// scrim exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so the scrim lies on top of them.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		// Example: with width 720, height 1280 and insets top 48, bottom 96, left 0, right 0, the
		// top band is y 0..48, the bottom band is y 1184..1280, and the side bands span y 48..1184
		// with zero width.
		if(insets != null && contentScrim != null) {
			// Saving and restoring undo the scroll translation for later drawing.
			final int sc = canvas.save();
			// Draw relative to the current scroll position
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimRect.set(0, 0, width, insets.top);
			contentScrim.setBounds(scrimRect);
			contentScrim.draw(canvas);
			// Bottom
			scrimRect.set(0, height - insets.bottom, width, height);
			contentScrim.setBounds(scrimRect);
			contentScrim.draw(canvas);
			// Left
			scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
			contentScrim.setBounds(scrimRect);
			contentScrim.draw(canvas);
			// Right
			scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			contentScrim.setBounds(scrimRect);
			contentScrim.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied, so later changes to the passed Rect do not alter the stored insets.
		this.insets = new Rect(insets);
		setWillNotDraw(contentScrim == null);
		// Redraws on the next animation frame with the new insets.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so children do not apply them as padding.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(contentScrim != null) {
		   // Attaching the drawable's callback lets it invalidate this view while attached; the
		   // callback is cleared on detach.
		   contentScrim.setCallback(this);
		}
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(contentScrim != null) {
		   contentScrim.setCallback(null);
		}
		
	}

	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}
}
