package com.be.commotion.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.be.commotion.ui.MenuAdapterItem;

/**
 * The menu entries, one text row each showing the entry's tag (its toString).
 */
public class MenuAdapter extends ArrayAdapter<MenuAdapterItem> {

	public MenuAdapter(Context context) {
		// Starts empty; entries come through add, each shown by its toString.
		super(context, android.R.layout.simple_list_item_1);
	}
}
