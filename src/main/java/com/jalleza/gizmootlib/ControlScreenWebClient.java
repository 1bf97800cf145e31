package com.jalleza.gizmootlib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ControlScreenWebClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// load every link within this web view
		view.loadUrl(url);
		// Every link stays inside this web view instead of opening an external browser.
		return false;
	}
}
