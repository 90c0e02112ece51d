/*
 * Plain holder for a user's caption, avatar URL, network and recent items.
 */
package com.be.commotion.util;

import com.be.commotion.modules.stream.items.StreamItem;

import java.util.ArrayList;

public class UserProfile
{
    public String caption;
    public String avatarUrl;
    public String network;

    public ArrayList<StreamItem> recentActivity;

    /**
     * Starts recentActivity empty, so callers can add to it without a null check.
     */
    public UserProfile()
    {
        recentActivity = new ArrayList<StreamItem>();
    }
}
