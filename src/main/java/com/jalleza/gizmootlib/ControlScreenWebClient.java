package com.jalleza.gizmootlib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ControlScreenWebClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// load every link within this web view
		view.loadUrl(url);
		// Every link stays inside this web view instead of opening an external browser. True
		// tells the web view that the link is handled, so it is not loaded a second time.
		return true;
	}
}
