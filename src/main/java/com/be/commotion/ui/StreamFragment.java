package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.be.commotion.R;
import com.be.commotion.adapters.StreamListAdapter;
import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemDelete;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.util.CommotionFragment;

import java.util.ArrayList;

/**
 * The Stream tab: every message of the session station, newest first. The items live in buffer,
 * which may be filled before the view exists; the adapter is refilled from it after each change.
 * Changes run on the UI thread, so the add and clear calls may come from any thread.
 */
@SuppressLint("ValidFragment")
public class StreamFragment extends CommotionFragment {
	
	/**
	 * The Stream tab last made by newInstance. Playlist, which extends this class, never sets it.
	 */
	public static StreamFragment currentInstance;
	
	/**
	 * Public because Playlist changes it directly; refreshList copies it into the adapter.
	 */
	public ArrayList<StreamItem> buffer = new ArrayList<StreamItem>();
	
	public StreamListAdapter adapter;
	
	ListView list;
	
	/**
	 * Bound to the main looper, so calls from other threads are re-posted here.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Items already received by the previous Stream tab are carried over, since the client hands a
	 * new listener only its bootstrap batch, not the live messages since.
	 */
	public static StreamFragment newInstance(int iconId, String title) {
		StreamFragment fragment = new StreamFragment(iconId, title);
		
		// Copies the earlier tab's items; that tab's later additions are not copied.
		if (currentInstance != null) {
			fragment.buffer.addAll(currentInstance.buffer);
		}
		// Replaced at once, before the new fragment has a view, so callers already add to its
		// buffer.
		currentInstance = fragment;
		
		return fragment;
	}
	
	public StreamFragment() {
	}
	
	public StreamFragment(int iconId, String title) {
		super(iconId, title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_stream, container, false);
		list = (ListView) v.findViewById(R.id.lvStream);
		
		adapter = new StreamListAdapter(getActivity());
		list.setAdapter(adapter);
		adapter.setHousedList(list);
		
		refreshList();
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Also true for an empty list, since 0 + 0 >= 0. With 20 rows, 15 as the first
				// visible and 5 visible, 20 >= 20. It fires on every scroll event while the end is
				// shown.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					viewedFinalListItem();
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Adds one item at the top or the bottom. Nuggets are popups and are not listed; a deletion
	 * removes the item it names; an item already listed is skipped.
	 */
	public void addStreamItem(final StreamItem item, final boolean addToTop) {
		// From another thread, the item is added later on the main thread, after this call has
		// returned.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					addStreamItem(item, addToTop);
				}
			});
			return;
		}
		
		if (addToBuffer(item, addToTop)) {
			refreshList();
		}
	}
	
	/**
	 * Adds a batch in its order at the bottom, as addStreamItem does for each item.
	 */
	public void addStreamItem(ArrayList<StreamItem> items) {
		// Copied at once, so the caller may change its list after the call returns.
		final ArrayList<StreamItem> batch = new ArrayList<StreamItem>(items);
		
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					addStreamItem(batch);
				}
			});
			return;
		}
		
		boolean changed = false;
		for (StreamItem item : batch) {
			// Uses |= rather than ||, so every item is still added after the first change.
			changed |= addToBuffer(item, false);
		}
		if (changed) {
			refreshList();
		}
	}
	
	public void clearStream() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					clearStream();
				}
			});
			return;
		}
		
		buffer.clear();
		refreshList();
	}
	
	/**
	 * Called when the last row is shown, or when the list is empty. Nothing to do here; Playlist
	 * loads older songs.
	 */
	protected void viewedFinalListItem() {
	}
	
	/**
	 * Returns true when buffer changed. A deletion carries the deleted stream uuid as its
	 * identifyingUuid; a song is identified by its song uuid, so its streamUuid is compared too.
	 */
	private boolean addToBuffer(StreamItem item, boolean addToTop) {
		if (item == null || item instanceof StreamItemNugget) {
			return false;
		}
		
		if (item instanceof StreamItemDelete) {
			String deletedUuid = item.identifyingUuid;
			boolean removed = false;
			// Walks backwards, so a removal does not skip the next item, and every match is
			// removed.
			for (int i = buffer.size() - 1; i >= 0; i--) {
				StreamItem listed = buffer.get(i);
				if (deletedUuid != null && (deletedUuid.equals(listed.identifyingUuid)
						|| deletedUuid.equals(listed.streamUuid))) {
					buffer.remove(i);
					removed = true;
				}
			}
			return removed;
		}
		
		// Duplicates are found by identifyingUuid only; an item with a null id is never treated as
		// a duplicate.
		for (StreamItem listed : buffer) {
			if (item.identifyingUuid != null && item.identifyingUuid.equals(listed.identifyingUuid)) {
				return false;
			}
		}
		
		if (addToTop) {
			buffer.add(0, item);
		} else {
			buffer.add(item);
		}
		return true;
	}
	
	/**
	 * Refills the adapter from buffer, which Playlist may also change directly.
	 */
	private void refreshList() {
		if (adapter != null) {
			// Notifying is off during clear and addAll, so the list redraws once, at
			// notifyDataSetChanged.
			adapter.setNotifyOnChange(false);
			adapter.clear();
			adapter.addAll(buffer);
			adapter.notifyDataSetChanged();
		}
	}
}
