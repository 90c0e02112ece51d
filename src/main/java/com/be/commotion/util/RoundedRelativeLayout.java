package com.be.commotion.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout drawn with rounded corners: its background (as set with setBackgroundColor)
 * and its children are clipped to a rounded rectangle.
 */
public class RoundedRelativeLayout extends RelativeLayout {

	/** The corner radius, in dp. */
	private static final int CORNER_RADIUS_DP = 8;

	private final Path clipPath = new Path();
	private float cornerRadius;

	public RoundedRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	public RoundedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 8 dp becomes 16 px on a screen of density 2.
		cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP, context.getResources().getDisplayMetrics());
		// A layout without a background normally skips draw(); the clip below needs it.
		setWillNotDraw(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath.reset();
		// Rebuilt on every size change so the rounded corners follow the view's current bounds.
		clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
		clipPath.close();
	}

	@Override
	public void draw(Canvas canvas) {
		int save = canvas.save();
		// Clipping in draw(), not in dispatchDraw(), also clips the background, not just the
		// children.
		canvas.clipPath(clipPath);
		super.draw(canvas);
		// Undoes the clip so that drawing after this view is not clipped.
		canvas.restoreToCount(save);
	}
}
