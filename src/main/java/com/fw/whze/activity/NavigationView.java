/*
 * Shows the web page given in the url extra inside a WebView, under a title taken from the search
 * extra. Links open in the same view, and the back key walks back through its history before it
 * closes the screen. Geolocation is switched on, with its permission store in a private app
 * directory.
 */
package com.fw.whze.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.whze.R;

public class NavigationView extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigationview);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textView_Title)).setText(getIntent().getStringExtra("search"));
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		// Scripts, DOM storage and web databases are turned on before any page is loaded.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setGeolocationDatabasePath(dir);
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient(){
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView rather than handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view,String url){
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onGeolocationPermissionsShowPrompt(String origin,
														   GeolocationPermissions.Callback callback) {
				// Only the site this screen was opened on gets geolocation, without a prompt; a
				// page it links to is refused. The false argument means the answer is not remembered.
				callback.invoke(origin, Uri.parse(getIntent().getStringExtra("url")).getHost().equals(Uri.parse(origin).getHost()), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while there is one, and falls through to finish the
		// activity only at the first page.
		if(keyCode==KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
