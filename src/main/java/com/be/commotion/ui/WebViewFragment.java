/*
 * Shows one url in a tab. newInstance stores the url on the new fragment, and onCreateView later
 * inflates the layout, finds the web view, turns JavaScript on and loads that url.
 */
package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.be.commotion.R;
import com.be.commotion.util.CommotionFragment;

/**
 * The WebView tab: shows the button's url; links open inside the page, not in a browser.
 */
@SuppressLint({ "ValidFragment", "SetJavaScriptEnabled" })
public class WebViewFragment extends CommotionFragment {
	
	String url;
	
	WebView webView;
	
	public static WebViewFragment newInstance(int iconId, String title, String url) {
		WebViewFragment fragment = new WebViewFragment(iconId, title);
		// newInstance is the only shown place that sets url, and onCreateView reads it when
		// loading.
		fragment.url = url;
		return fragment;
	}
	
	public WebViewFragment() {
	}
	
	public WebViewFragment(int iconId, String title) {
		super(iconId, title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_web_view, container, false);
		webView = (WebView) v.findViewById(R.id.wvContent);
		
		// A plain WebViewClient keeps link navigation inside this view instead of passing the url
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		
		return v;
	}
}
