/*
 * Holds one row of the menu adapter: a tag that toString returns as its text, an icon resource, an
 * associated fragment, an optional separator with its text, and a visibility flag that starts
 * true.
 */
package com.be.commotion.ui;

import android.support.v4.app.Fragment;

public class MenuAdapterItem
{
	public boolean showSeparator;
	public String separatorText;
	public String tag;
	public int iconRes;
	public Fragment fragment;
	public boolean isVisible;
	
	public MenuAdapterItem(String tag,int iconRes,Fragment fragment,boolean showSeparator,String sepText)
	{
		this.tag = tag;
		this.iconRes = iconRes;
		this.fragment = fragment;
		this.showSeparator = showSeparator;
		this.separatorText = sepText;
		this.isVisible = true;
	}
	
	/**
	 * This constructor leaves separatorText null and showSeparator false.
	 */
	public MenuAdapterItem(String tag,int iconRes,Fragment fragment)
	{
		this.tag = tag;
		this.iconRes = iconRes;
		this.fragment = fragment;
		this.showSeparator = false;
		this.isVisible = true;
	}
	
	public void setVisible(boolean isVisible)
	{
		this.isVisible = isVisible;
	}
	
	@Override
	public String toString()
	{
		return tag;
	}
}
