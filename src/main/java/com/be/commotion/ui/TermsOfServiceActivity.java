package com.be.commotion.ui;

import com.be.commotion.R;
import com.be.commotion.Station;

/**
 * Shows the session station's terms of service page.
 */
public class TermsOfServiceActivity extends WebViewActivity {
	
	@Override
	protected String getUrl() {
		// Replaces the "exurl" extra, so this screen always shows the session station's own page.
		return Station.getSessionStation(this).termsOfServiceUrl;
	}
	
	@Override
	protected int getTitleResource() {
		return R.string.menu_tos;
	}
}
