/*
 * Renders a mixed stream of shouts, ads, songs and votes, choosing one of four row layouts by the
 * item's exact class. getView inflates a layout and builds the matching view holder only when no
 * recycled view is passed in, stores the holder as the view's tag, and on reuse takes it back from
 * the tag; the holder's setContent then fills the row. getViewTypeCount and getItemViewType make
 * the ListView recycle views only within one type, which keeps each tag the right holder kind.
 * itemExists and getInsertPosition let callers skip duplicates and keep rows ordered newest first.
 */
package com.be.commotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.be.commotion.R;
import com.be.commotion.modules.stream.AdViewHolder;
import com.be.commotion.modules.stream.ShoutViewHolder;
import com.be.commotion.modules.stream.SongViewHolder;
import com.be.commotion.modules.stream.StreamViewHolder;
import com.be.commotion.modules.stream.VoteViewHolder;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.util.RoundedRelativeLayout;

public class StreamListAdapter extends ArrayAdapter<StreamItem> {

    private ListView parentListView;
    private LayoutInflater inflater;
    private Context context;

    /**
     * ListView needs each value from getItemViewType to lie between 0 and getViewTypeCount minus
     * one, so these four codes run 0 to 3 and TYPE_COUNT is 4.
     */
    private static final int TYPE_SHOUT = 0;
    private static final int TYPE_AD = 1;
    private static final int TYPE_SONG = 2;
    private static final int TYPE_VOTE = 3;
    private static final int TYPE_COUNT = 4;

    public StreamListAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    public void setHousedList(ListView listView) {
        this.parentListView = listView;
    }

    /**
     * Scans every row and matches on identifyingUuid rather than object identity, so a new object
     * for an item already shown counts as present; an empty adapter gives false.
     */
    public boolean itemExists(StreamItem item) {
        boolean itemExists = false;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).identifyingUuid.equals(item.identifyingUuid)) {
                itemExists = true;
                break;
            }
        }
        return itemExists;
    }

    /**
     * Returns the first row whose timestamp is not newer than the item's, which suits a list kept
     * newest first. With row timestamps 50, 40, 30, an item at 40 gives 1, placing it before the
     * existing 40, while an item at 20 gives -1, as does any item on an empty adapter.
     */
    public int getInsertPosition(StreamItem item) {
        synchronized (this)
        {
            for (int i = 0; i < getCount(); i++) {
                if (item.timestamp >= getItem(i).timestamp) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(getContext());

        int type = getItemViewType(position);

        StreamItem item = getItem(position);
        StreamViewHolder viewHolder;

        // Only a fresh view is inflated and given a holder; the holder keeps the looked-up child
        // views so later reuse skips findViewById.
        if (convertView == null) {
            switch (type) {
                case TYPE_AD:
                    convertView = inflater.inflate(R.layout.cell_stream_ad, null);
                    viewHolder = new AdViewHolder(context);
                    ((AdViewHolder)viewHolder).adTitle  = (TextView) convertView.findViewById(R.id.saCaption);
                    ((AdViewHolder)viewHolder).adText  = (TextView) convertView.findViewById(R.id.saText);
                    ((AdViewHolder)viewHolder).adImage  = (ImageView) convertView.findViewById(R.id.saAdImage);
                    ((AdViewHolder)viewHolder).rootView = convertView.findViewById(R.id.saMainContent);
                    break;
                case TYPE_SHOUT:
                    convertView = inflater.inflate(R.layout.cell_stream_shout, null);
                    viewHolder = new ShoutViewHolder(context);
                    ((ShoutViewHolder)viewHolder).caption = (TextView) convertView.findViewById(R.id.ssCaption);
                    ((ShoutViewHolder)viewHolder).text = (TextView) convertView.findViewById(R.id.ssText);
                    ((ShoutViewHolder)viewHolder).avatar = (ImageView) convertView.findViewById(R.id.ssAvatar);
                    ((ShoutViewHolder)viewHolder).networkIcon= (ImageView) convertView.findViewById(R.id.ssNetworkIcon);
                    ((ShoutViewHolder)viewHolder).networkText = (TextView) convertView.findViewById(R.id.ssNetworkText);
                    ((ShoutViewHolder)viewHolder).mainContentArea = (RoundedRelativeLayout) convertView.findViewById(R.id.ssMainContent);
                    ((ShoutViewHolder)viewHolder).attachedMediaImage = (ImageView) convertView.findViewById(R.id.ssAttachedMedia);
                    ((ShoutViewHolder)viewHolder).attachedMediaImageLarge = (ImageView) convertView.findViewById(R.id.ssAttachedMediaLarge);
                    // timeAgo is a field of the StreamViewHolder base type, so it is set without a
                    // cast.
                    viewHolder.timeAgo = (TextView) convertView.findViewById(R.id.ssTimeAgo);
                    break;
                case TYPE_SONG:
                    convertView = inflater.inflate(R.layout.cell_stream_song, null);
                    viewHolder = new SongViewHolder(context);
                    ((SongViewHolder)viewHolder).artist = (TextView) convertView.findViewById(R.id.ssoCaption);
                    ((SongViewHolder)viewHolder).songName = (TextView) convertView.findViewById(R.id.ssoText);
                    ((SongViewHolder)viewHolder).albumImageBlurred = (ImageView) convertView.findViewById(R.id.ssoAlbumArtBlurred);
                    viewHolder.timeAgo = (TextView) convertView.findViewById(R.id.ssoTimeAgo);
                    break;
                case TYPE_VOTE:
                    viewHolder = new VoteViewHolder(context);
                    convertView = inflater.inflate(R.layout.cell_stream_vote, null);
                    ((VoteViewHolder)viewHolder).ivAvatar = (ImageView) convertView.findViewById(R.id.ssAvatar);
                    ((VoteViewHolder)viewHolder).tvUser = (TextView) convertView.findViewById(R.id.tvVoteUser);
                    ((VoteViewHolder)viewHolder).tvLikeWord = (TextView) convertView.findViewById(R.id.tvVoteLikeWord);
                    ((VoteViewHolder)viewHolder).ivSongImage  = (ImageView) convertView.findViewById(R.id.ivVoteSongArtwork);
                    ((VoteViewHolder)viewHolder).tvArtist = (TextView) convertView.findViewById(R.id.tvVoteArtist);
                    break;
                default:
                    viewHolder = new ShoutViewHolder(context);
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_stream_shout, null);
                    break;
            }
            // The tag is how a recycled view hands its holder back below; because ListView
            // recycles only within one view type, the cast there gets the matching holder kind.
            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (StreamViewHolder) convertView.getTag();


        // Runs for fresh and recycled views alike, so every row's content comes from the current
        // item.
        viewHolder.setContent(item);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        StreamItem item = getItem(position);
        // Compares exact classes, so a subclass of StreamItemShout, StreamItemAd or
        // StreamItemSong, like any other StreamItem, gets TYPE_VOTE.
        return item.getClass() == StreamItemShout.class ? TYPE_SHOUT :
                item.getClass() == StreamItemAd.class ? TYPE_AD :
                        item.getClass() == StreamItemSong.class ? TYPE_SONG : TYPE_VOTE;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }
}
