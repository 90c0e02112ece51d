// Stand-in for ActionItem of the QuickAction popup library (net.londatiga.android), which no
// registry serves here.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * One item of a QuickAction popup; the stand-in shows only its title.
 */
public class ActionItem
{
	final String title;

	public ActionItem(int actionId, String title, Drawable icon)
	{
		// The id and icon are not kept, unlike the library's ActionItem.
		this.title = title;
	}
}
