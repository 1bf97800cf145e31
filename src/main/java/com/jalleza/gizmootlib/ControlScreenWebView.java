package com.jalleza.gizmootlib;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of the control screen, where web pages and the ad page show.
 */
class ControlScreenWebView extends WebView {
	ControlScreenWebView(Context context) {
		super(context);
	}
}
