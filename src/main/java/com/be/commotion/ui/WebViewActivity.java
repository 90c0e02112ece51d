package com.be.commotion.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.be.commotion.R;

/**
 * Shows the page named by the "exurl" extra inside the app. Subclasses show another url by
 * overriding getUrl, and title the bar through getTitleResource.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {
	
	public static final String EXTRA_URL = "exurl";
	
	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_view);
		// Called inside onCreate, so an override must not depend on anything the subclass sets
		// after super.onCreate.
		setTitleGraphic(getTitleResource());
		showBackButton(true);
		
		webView = (WebView) findViewById(R.id.wvContent);
		// Without a client, links followed in the page would leave the app for a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getUrl());
	}
	
	protected String getUrl() {
		// Null when the extra is missing.
		return getIntent().getStringExtra(EXTRA_URL);
	}
	
	/**
	 * 0 titles the bar with the station's title.
	 */
	protected int getTitleResource() {
		return 0;
	}
}
