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
 * A popup shown below an anchor view, listing the titles of its action items. Tapping an item
 * closes it.
 */
public class QuickAction
{
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final Context context;
	private final LinearLayout itemList;
	private final PopupWindow window;

	/**
	 * @param orientation HORIZONTAL (0) lays the items side by side, VERTICAL (1) one below another
	 */
	public QuickAction(Context context, int orientation)
	{
		this.context = context;

		itemList = new LinearLayout(context);
		itemList.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		window = new PopupWindow(itemList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(230, 33, 33, 33)));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action)
	{
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(Color.WHITE);
		item.setPadding(padding, padding, padding, padding);
		if (action.getIcon() != null)
			item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		itemList.addView(item);
	}

	/**
	 * Shows the popup just below the anchor.
	 */
	public void show(View anchor)
	{
		window.showAsDropDown(anchor);
	}

	public void dismiss()
	{
		window.dismiss();
	}
}
