// Stand-in for QuickAction of the QuickAction popup library (net.londatiga.android), which no
// registry serves here: a small PopupWindow that lists its items' titles.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup shown below an anchor view, listing the titles of its action items.
 */
public class QuickAction
{
	private final Context context;
	private final LinearLayout itemList;
	private final PopupWindow window;

	/**
	 * @param orientation 0 lays the items side by side, 1 one below another
	 */
	public QuickAction(Context context, int orientation)
	{
		this.context = context;

		itemList = new LinearLayout(context);
		itemList.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		window = new PopupWindow(itemList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(230, 33, 33, 33)));
	}

	public void addActionItem(ActionItem action)
	{
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

		TextView item = new TextView(context);
		item.setText(action.title);
		item.setTextColor(Color.WHITE);
		item.setPadding(padding, padding, padding, padding);
		itemList.addView(item);
	}

	/**
	 * Shows the popup just below the anchor.
	 */
	public void show(View anchor)
	{
		// Always below, unlike the library, which goes above the anchor when room below is short.
		window.showAsDropDown(anchor);
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
