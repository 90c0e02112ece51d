/*
 * Lists notifications kept in the static notifications list rather than the adapter's own storage;
 * getCount, getItem and getView all read that list. Each row shows an entry's message and the text
 * from getSubText in one inflated row layout.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.util.Notification;

import java.util.ArrayList;

public class NotificationArrayAdapter extends ArrayAdapter<Notification>
{
    public static ArrayList<Notification> notifications = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;
    public NotificationArrayAdapter(Context context) {
        super(context, 0);
        this.context = context;
        // Each new adapter points the shared list at a fresh empty one, so entries set through an
        // earlier adapter stop being shown.
        notifications = new ArrayList<>();
    }

    public void setArrayList(ArrayList<Notification> array) {
        // Keeps the caller's list itself rather than a copy, so later edits to it appear when the
        // list view next asks for rows.
        notifications = array;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(getContext());

        int type = getItemViewType(position);

        Notification item = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_notification, null);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvNotificationText);
        TextView tvSubText = (TextView) convertView.findViewById(R.id.tvNotificationSubtext);

        tvTitle.setText(item.message);
        tvSubText.setText(item.getSubText());

        return convertView;
    }
}
