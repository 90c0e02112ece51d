// Stand-in for ActionItem of the QuickAction popup library (net.londatiga.android), which no
// registry serves here.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One item of a QuickAction popup: an id, a title and an optional icon.
 */
public class ActionItem
{
	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon)
	{
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId()
	{
		return actionId;
	}

	public String getTitle()
	{
		return title;
	}

	public Drawable getIcon()
	{
		return icon;
	}
}
