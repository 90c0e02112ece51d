/*
 * Shows the session station's subscriptions as a list of checkboxes and keeps the user's choices
 * in the default shared preferences as a set of subscription ids. The constructor loads the items
 * and caches the stored set. getView checks each box from that cache and, on a toggle, writes the
 * changed set back, sends the change through CommotionClient, and reloads the cache so later rows
 * match what is stored.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.be.commotion.R;
import com.be.commotion.Station;
import com.be.commotion.util.CommotionClient;

import java.util.HashSet;

public class SubscriptionListAdapter extends ArrayAdapter<Station.SubscriptionItem>
{
    Context context;
    Station station;
    /**
     * Cache of the stored subscription ids that isSelected reads whenever a row is drawn.
     */
    HashSet<String> selectedSubscriptions;

    public SubscriptionListAdapter(Context context)
    {
        super(context, 0);
        this.context = context;

        station = Station.getSessionStation(context);
        // Items are added once here; later changes to the station's subscription list do not reach
        // this adapter.
        this.addAll(station.getSubscriptions().subscriptions);
        
        refreshSelectedSubscriptions();
    }

    public void refreshSelectedSubscriptions()
    {
        String prefKey = context.getString(R.string.setting_key_subscriptions);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Keeps the set that getStringSet returns, read-only here; the cast relies on the stored
        // set being a HashSet. Each toggle reloads it, so a redrawn row shows the stored state.
        selectedSubscriptions = (HashSet<String>) pref.getStringSet(prefKey, new HashSet<String>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (convertView == null)
            convertView = inflater.inflate(R.layout.cell_subscription, null);

        final Station.SubscriptionItem sub = getItem(position);

        CheckBox chk = (CheckBox) convertView.findViewById(R.id.chkSubscription);

        chk.setText(sub.name);
        if (isSelected(sub.id));

        // Clear the listener before setChecked: on a recycled row the old listener would otherwise
        // fire, then store and send a change for the previous row's subscription.
        chk.setOnCheckedChangeListener(null);

        chk.setChecked(isSelected(sub.id));
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference write commits before the refresh below, so the reloaded cache
                // already holds this change.
                if (isChecked) {
                    setSubscription(sub.id);
                    CommotionClient.setUserSubscriptionsAsync(context, sub.id, true);
                }
                else {
                    removeSubscription(sub.id);
                    CommotionClient.setUserSubscriptionsAsync(context, sub.id, false);
                }
                refreshSelectedSubscriptions();
            }
        });

        return convertView;
    }

    private void removeSubscription(String subscriptionId)
    {
        String prefKey = context.getString(R.string.setting_key_subscriptions);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = pref.edit();

        // Copy the stored set; the instance returned by getStringSet must not be modified
        HashSet<String> defaultSubs = new HashSet<String>(pref.getStringSet(prefKey, new HashSet<String>()));
        // Removing an id that is not in the set leaves it unchanged; commit writes synchronously
        // before returning.
        defaultSubs.remove(subscriptionId);

        prefsEditor.putStringSet(prefKey, defaultSubs).commit();
    }

    private void setSubscription(String subscriptionId)
    {
        String prefKey = context.getString(R.string.setting_key_subscriptions);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = pref.edit();

        // Copy the stored set; the instance returned by getStringSet must not be modified
        HashSet<String> defaultSubs = new HashSet<String>(pref.getStringSet(prefKey, new HashSet<String>()));
        // HashSet ignores an id already present, so checking the same subscription twice stores it
        // once.
        defaultSubs.add(subscriptionId);

        prefsEditor.putStringSet(prefKey, defaultSubs).commit();
    }

    private boolean isSelected(String subscriptionId)
    {
        boolean found = false;
        // Gives the same result as selectedSubscriptions.contains; an empty set gives false.
        for (String selected : selectedSubscriptions)
        {
            if (selected.equals(subscriptionId))
            {
                found = true;
                break;
            }
        }
        return found;
    }

}
