/*
 * Builds its layout in code: a full-screen WebView loading the url extra, and a close button
 * pinned to the top right that finishes the activity. Without a width_rate extra the button wraps
 * its text; with it, both sides come from the rate extras.
 */
package com.obvono.lib.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The more-games page: the catalogue in a WebView and a close button over it.
 */
public class MoreGamesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Button close = new Button(this);
		close.setText(GzAppData.getGzBasicData(this).getLanguage().equals("ko") ? "닫기" : "Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Both rates are taken of the screen width.
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Only width_rate's presence is checked; a missing height_rate then reads as 0.
		if (getIntent().hasExtra("width_rate")) {
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// The cast truncates, e.g. 0.15 on a 720-pixel width gives 108.
			width = (int) (screenWidth * getIntent().getFloatExtra("width_rate", 0));
			height = (int) (screenWidth * getIntent().getFloatExtra("height_rate", 0));
		}
		layout.addView(close, new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.RIGHT));
		setContentView(layout);
	}
}
