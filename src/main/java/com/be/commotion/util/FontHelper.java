package com.be.commotion.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the app's fonts to text views. The fonts are system families, so nothing is loaded from
 * assets; the view's own style (bold, italic) is kept.
 */
public class FontHelper {

	public static void setCustomFont(Context context, TextView textView) {
		setFont(textView, "sans-serif-light");
	}

	public static void setCustomTitleFont(Context context, TextView textView) {
		setFont(textView, "sans-serif-condensed");
	}

	private static void setFont(TextView textView, String family) {
		if (textView == null)
			return;
		// A view without a typeface counts as normal; passing the old style on keeps bold or
		// italic across the change of family.
		int style = (textView.getTypeface() != null) ? textView.getTypeface().getStyle() : Typeface.NORMAL;
		textView.setTypeface(Typeface.create(family, style));
	}
}
