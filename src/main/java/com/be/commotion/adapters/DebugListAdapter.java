/*
 * Lists debug entries kept in the static debugData list instead of the adapter's own storage, so
 * every instance shows the same entries and any code can add to them. getCount and getItem both
 * read that list, and getView fills one row layout with an entry's title and its creation time.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.be.commotion.R;

import java.util.ArrayList;
import java.util.Date;

public class DebugListAdapter extends ArrayAdapter<DebugListAdapter.DebugItem>
{
    public static class DebugItem
    {
        public String title;
        public String subText;
        public DebugItem()
        {
            // The time is stamped when the entry is built; hh is the 12-hour hour with no AM/PM
            // marker, so 14:05 shows as 02:05.
            this.subText = (String) DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date());
        }
    }
    public static ArrayList<DebugItem> debugData = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;
    public DebugListAdapter(Context context) {
        super(context, 0);
        this.context = context;

    }

    @Override
    public int getCount() {
        return debugData.size();
    }

    @Override
    public DebugItem getItem(int position) {
        return debugData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(getContext());

        int type = getItemViewType(position);

        DebugItem item = getItem(position);

        // A recycled row keeps its old views, but both texts are set below on every call, so no
        // earlier entry shows through.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_debug_item, null);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvDebugTitle);
        TextView tvSubText = (TextView) convertView.findViewById(R.id.tvDebugSubText);

        tvTitle.setText(item.title);
        tvSubText.setText(item.subText);

        return convertView;
    }
}
