package com.be.commotion.util;

import android.support.v4.app.Fragment;

/**
 * Base class of every page of the main pager. The pager's tab strip reads the title and icon.
 */
public class CommotionFragment extends Fragment {
	public String pageTitle;
	public int iconDrawableResource;

	/**
	 * The framework recreates a fragment through this no-argument constructor; the title then
	 * stays null and the icon 0.
	 */
	public CommotionFragment() {
	}

	public CommotionFragment(int iconDrawableResource, String pageTitle) {
		this.iconDrawableResource = iconDrawableResource;
		this.pageTitle = pageTitle;
	}
}
