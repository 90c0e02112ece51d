package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.be.commotion.R;
import com.be.commotion.util.CommotionFragment;

/**
 * The VideoPlayer tab: plays the button's video url. The pager builds the pages next to the shown
 * one ahead of time, so playback starts only while this page is the one shown.
 */
@SuppressLint("ValidFragment")
public class VideoPlayerFragment extends CommotionFragment {
	
	String url;
	
	VideoView videoView;
	
	public static VideoPlayerFragment newInstance(int iconId, String title, String url) {
		VideoPlayerFragment fragment = new VideoPlayerFragment(iconId, title);
		fragment.url = url;
		return fragment;
	}
	
	public VideoPlayerFragment() {
	}
	
	public VideoPlayerFragment(int iconId, String title) {
		super(iconId, title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_video_player, container, false);
		videoView = (VideoView) v.findViewById(R.id.vvVideo);
		
		videoView.setMediaController(new MediaController(getActivity()));
		videoView.setVideoURI(Uri.parse(url));
		
		// The hint can turn true before this view exists, when setUserVisibleHint finds no
		// videoView; playback then starts here.
		if (getUserVisibleHint()) {
			videoView.start();
		}
		
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Null until onCreateView runs; the pager may call this for a page whose view is not built
		// yet.
		if (videoView != null) {
			if (isVisibleToUser) {
				videoView.start();
			} else {
				// Paused rather than stopped, so playback resumes from the same position when the
				// page is shown again.
				videoView.pause();
			}
		}
	}
}
