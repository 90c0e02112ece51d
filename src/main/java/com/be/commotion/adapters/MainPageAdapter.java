package com.be.commotion.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.be.commotion.util.CommotionFragment;

import java.util.ArrayList;

/**
 * The pages of the main pager, in the order they were added. The titles come from each page's
 * pageTitle. After clear() and new pages, notifyDataSetChanged replaces every page shown.
 */
public class MainPageAdapter extends FragmentStatePagerAdapter {

	/**
	 * addPage order is the tab order, and positions index this list directly.
	 */
	private final ArrayList<CommotionFragment> pages = new ArrayList<CommotionFragment>();

	public MainPageAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
	}

	public void addPage(CommotionFragment fragment) {
		pages.add(fragment);
	}

	public void clear() {
		pages.clear();
	}

	@Override
	public CommotionFragment getItem(int position) {
		// Returns the stored fragment itself; no new fragment is made here.
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).pageTitle;
	}

	/**
	 * Every page counts as changed, so the pager rebuilds its pages from getItem.
	 */
	@Override
	public int getItemPosition(Object object) {
		// The default, POSITION_UNCHANGED, would keep the old fragments after clear() and new
		// pages.
		return PagerAdapter.POSITION_NONE;
	}
}
