/*
 * Points the shared WebViewActivity screen at the session station's policy url, under the privacy
 * menu string.
 */
package com.be.commotion.ui;

import com.be.commotion.R;
import com.be.commotion.Station;

/**
 * Shows the session station's privacy policy page.
 */
public class PrivacyPolicyActivity extends WebViewActivity {
	
	@Override
	protected String getUrl() {
		return Station.getSessionStation(this).privacyPolicyUrl;
	}
	
	@Override
	protected int getTitleResource() {
		return R.string.menu_privacy;
	}
}
